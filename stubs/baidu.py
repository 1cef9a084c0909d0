"""Stand-in for Baidu's AI cloud (token, face library, OCR, speech) on 127.0.0.1.

Replies take the shapes Baidu documents. A token is given for the key pair of iot.properties
(baidu.appKey, baidu.secretKey) and refused for any other; every call checks its access_token.
The face library lives in memory. Search answers the stored user whose picture is closest;
OCR answers error 18 past QPS calls a second of one token; detection counts the faces that OpenCV's Haar cascade finds; the OCR calls hand the picture to
tesseract and speech hands the PCM to pocketsphinx. Needs Debian's python3-opencv, opencv-data,
tesseract-ocr, pocketsphinx and pocketsphinx-en-us; run it with /usr/bin/python3.
Usage: baidu.py [port] [iot.properties]
"""
import base64
import os
import subprocess
import sys
import tempfile
import threading
import time
import uuid
import wave

import cv2
import numpy

from standin import json_reply, port_arg, serve

HERE = os.path.dirname(os.path.abspath(__file__))
SETTINGS = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "../src/main/resources/META-INF/spring/iot.properties")
CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
groups = {}   # group_id -> {user_id: image bytes}
tokens = set()
QPS = 2       # OCR calls a token may make within one second
calls = {}    # token -> times of its recent OCR calls
lock = threading.Lock()


def settings():
    with open(SETTINGS, encoding="utf-8") as f:
        pairs = (line.split("=", 1) for line in f if "=" in line and not line.startswith("#"))
        return {k.strip(): v.strip() for k, v in pairs}


def error(code, msg):
    return json_reply({"error_code": code, "error_msg": msg, "log_id": int(time.time() * 1000)})


def success(result):
    return json_reply({"error_code": 0, "error_msg": "SUCCESS", "log_id": int(time.time() * 1000),
                       "timestamp": int(time.time()), "cached": 0, "result": result})


def picture(p):
    data = base64.b64decode(p.get("image") or "")
    image = cv2.imdecode(numpy.frombuffer(data, numpy.uint8), cv2.IMREAD_GRAYSCALE) if data else None
    return data, image


def ocr(image_bytes, numbers=False):
    with tempfile.NamedTemporaryFile(suffix=".img") as f:
        f.write(image_bytes)
        f.flush()
        args = ["tesseract", f.name, "stdout", "--psm", "6"]
        if numbers:
            args += ["-c", "tessedit_char_whitelist=0123456789"]
        out = subprocess.run(args, capture_output=True, text=True).stdout
    return [line.strip() for line in out.splitlines() if line.strip()]


def asr(p):
    if p.get("token") not in tokens:
        return json_reply({"err_no": 3302, "err_msg": "Authentication failed."})
    pcm = base64.b64decode(p.get("speech") or "")
    if not pcm or len(pcm) != int(p.get("len", -1)) or int(p.get("rate", 0)) != 16000:
        return json_reply({"err_no": 3300, "err_msg": "Speech input parameter error."})
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        with wave.open(f.name, "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(16000)
            w.writeframes(pcm)
        out = subprocess.run(["pocketsphinx_continuous", "-infile", f.name, "-logfn", "/dev/null"],
                             capture_output=True, text=True).stdout
    text = " ".join(line.strip() for line in out.splitlines() if line.strip())
    if not text:
        return json_reply({"err_no": 3301, "err_msg": "Speech quality error."})
    return json_reply({"err_no": 0, "err_msg": "success.", "sn": uuid.uuid4().hex, "result": [text]})


def face(api, p):
    group = groups.get(p.get("group_id"))
    user = p.get("user_id")
    if api in ("faceset/user/add", "faceset/user/update"):
        data, image = picture(p)
        if image is None:
            return error(222203, "image check fail")
        if api.endswith("add") and group and user in group:
            return error(223105, "face is already exist")
        if api.endswith("update") and not (group and user in group):
            return error(223103, "user is not exist")
        groups.setdefault(p["group_id"], {})[user] = image
        return success({"face_token": uuid.uuid5(uuid.NAMESPACE_OID, data.hex()).hex})
    if api == "search":
        _, image = picture(p)
        stored = groups.get(p.get("group_id_list")) or {}
        if image is None or not stored:
            return error(222207, "match user is not found")
        small = cv2.resize(image, (64, 64)).astype(float)
        scores = {u: 100 - numpy.abs(cv2.resize(i, (64, 64)) - small).mean() / 2.55 for u, i in stored.items()}
        best = max(scores, key=scores.get)
        return success({"user_list": [{"group_id": p["group_id_list"], "user_id": best, "user_info": "",
                                       "score": round(scores[best], 2)}]})
    if api == "detect":
        _, image = picture(p)
        if image is None:
            return error(222203, "image check fail")
        found = cv2.CascadeClassifier(CASCADE).detectMultiScale(image, 1.1, 5)
        faces = [{"location": {"left": int(x), "top": int(y), "width": int(w), "height": int(h)}} for x, y, w, h in found]
        return success({"face_num": len(faces), "face_list": faces[:int(p.get("max_face_num", 1))]})
    if group is None:
        return error(223101, "group is not exist")
    if api == "faceset/group/getusers":
        return success({"user_id_list": sorted(group)})
    if user not in group:
        return error(223103, "user is not exist")
    if api == "faceset/user/delete":
        del group[user]
        return success(None)
    return success({"user_list": [{"user_info": "", "group_id": p["group_id"]}]})


def handle(path, p, headers):
    if path == "/oauth/2.0/token":
        conf = settings()
        if (p.get("client_id"), p.get("client_secret")) != (conf["baidu.appKey"], conf["baidu.secretKey"]):
            return json_reply({"error": "invalid_client", "error_description": "unknown client id"}, 401)
        token = "24." + uuid.uuid4().hex
        tokens.add(token)
        return json_reply({"access_token": token, "expires_in": 2592000, "refresh_token": "25." + uuid.uuid4().hex,
                           "scope": "brain_all_scope"})
    if path == "/server_api":
        return asr(p)
    if p.get("access_token") not in tokens:
        return error(110, "Access token invalid or no longer valid")
    if path.startswith("/rest/2.0/face/v3/"):
        with lock:
            return face(path[len("/rest/2.0/face/v3/"):], p)
    if path.startswith("/rest/2.0/ocr/v1/"):
        with lock:
            now = time.time()
            recent = calls[p["access_token"]] = [t for t in calls.get(p["access_token"], []) if now - t < 1] + [now]
        if len(recent) > QPS:
            return error(18, "Open api qps request limit reached")
        data, image = picture(p)
        if image is None:
            return error(216201, "image format error")
        kind = path[len("/rest/2.0/ocr/v1/"):]
        lines = ocr(data, kind == "numbers")
        if kind == "license_plate":
            if not lines:
                return error(282102, "target detect error")
            return json_reply({"log_id": int(time.time() * 1000), "words_result": {"color": "blue", "number": "".join(lines)}})
        return json_reply({"log_id": int(time.time() * 1000), "words_result_num": len(lines),
                           "words_result": [{"words": line} for line in lines]})
    return error(3, "Unsupported openapi method")


if __name__ == "__main__":
    serve(port_arg(8082), handle)
