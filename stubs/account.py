"""Stand-in for the account server (a sign-in service) on 127.0.0.1, serving every sc.* path of iot.properties.

Phones, codes, passwords and tokens live in memory. A code sent by SMS or e-mail is returned in the
reply (data.code, with the path that sent it as data.purpose), since no message leaves this machine; it also serves as the ticket of the
password calls. Login calls answer a token, which the profile calls take in Authorization.
The form of login and register calls is JSON or url-encoded text with phone, passwd and code.
Usage: account.py [port]
"""
import json
import random
import threading
import uuid
from urllib.parse import parse_qsl

from standin import json_reply, port_arg, serve

users = {}   # phone -> profile
codes = {}   # phone or e-mail -> last code sent
tokens = {}  # token -> phone
lock = threading.Lock()


def ok(data=None):
    return json_reply({"code": 0, "msg": "success", "data": data})


def refuse(msg, status=200, code=400):
    return json_reply({"code": code, "msg": msg, "data": None}, status)


def send_code(target, purpose):
    codes[target] = "%06d" % random.randint(0, 999999)
    return ok({"target": target, "code": codes[target], "purpose": purpose})


def check_code(target, code):
    return code and codes.get(target) == code


def login(phone):
    token = uuid.uuid4().hex
    tokens[token] = phone
    return ok({"token": token, "phone": phone})


def form_of(params):
    text = params.get("form") or ""
    try:
        return json.loads(text)
    except ValueError:
        return dict(parse_qsl(text))


def public(path, p):
    phone = p.get("phone")
    if path in ("/sms/code/login", "/sms/code/reset", "/check/sms/code/reset"):
        return send_code(phone, path) if phone in users else refuse("用户不存在")
    if path == "/sms/code/register":
        return refuse("手机号已注册") if phone in users else send_code(phone, path)
    if path == "/check/user/phone":
        return ok({"phone": phone, "existed": phone in users})
    if path == "/check/sms/code/register":
        return ok({"phone": phone, "ticket": p["code"]}) if check_code(phone, p.get("code")) else refuse("验证码错误")
    if path == "/user/pwd/reset":
        phone = next((k for k, v in codes.items() if v == p.get("ticket") and k in users), None)
        if not phone:
            return refuse("验证码错误")
        users[phone]["passwd"] = p.get("passwd")
        del codes[phone]
        return ok({"phone": phone})
    form = form_of(p)
    phone = form.get("phone")
    if path == "/user/register":
        if phone in users or not check_code(phone, form.get("code")):
            return refuse("验证码错误或手机号已注册")
        users[phone] = {"phone": phone, "passwd": form.get("passwd"), "nickName": phone, "name": "",
                        "sex": 0, "realName": "", "email": "", "imageUrl": ""}
        del codes[phone]
        return login(phone)
    if path == "/user/login":
        return login(phone) if phone in users and users[phone]["passwd"] == form.get("passwd") else refuse("用户名或密码错误")
    if path == "/user/sms/login":
        return login(phone) if phone in users and check_code(phone, form.get("code")) else refuse("验证码错误")
    return None


def private(path, p, user):
    phone = user["phone"]
    if path == "/user/info":
        return ok({k: v for k, v in user.items() if k != "passwd"})
    if path == "/user/im":
        return ok({"imAccount": "im_" + phone, "phone": phone})
    if path in ("/user/pwd/code", "/check/sms/code/pwd"):
        return send_code(phone, path)
    if path == "/user/pwd":
        if not check_code(phone, p.get("ticket")):
            return refuse("验证码错误")
        user["passwd"] = p.get("pwd")
        return ok({"phone": phone})
    if path in ("/user/nickname", "/user/sex", "/user/realname", "/user/head"):
        user.update({k: p[k] for k in ("name", "nickName", "sex", "realName", "imageUrl") if k in p})
        return ok({k: v for k, v in user.items() if k != "passwd"})
    if path == "/user/phone/code":
        return refuse("手机号已注册") if p.get("phone") in users else send_code(p.get("phone"), path)
    if path == "/user/email/code":
        return send_code(p.get("email"), path)
    if path in ("/user/phone", "/user/email"):
        field = path[len("/user/"):]
        if not check_code(p.get(field), p.get("code")):
            return refuse("验证码错误")
        if field == "phone":
            users[p["phone"]] = users.pop(phone)
            for token, owner in tokens.items():
                tokens[token] = p["phone"] if owner == phone else owner
        user[field] = p[field]
        return ok({field: p[field]})
    return refuse("not found", 404, 404)


def handle(path, p, headers):
    with lock:
        reply = public(path, p)
        if reply:
            return reply
        phone = tokens.get(headers.get("Authorization") or "")
        if phone is None:
            return refuse("未登录", 401, 401)
        return private(path, p, users[phone])


if __name__ == "__main__":
    serve(port_arg(8083), handle)
