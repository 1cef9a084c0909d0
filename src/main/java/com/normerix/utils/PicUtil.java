/*
 * Converts between image files and base64 text and renders SVG files to PNG; decoding goes through
 * the shared Base64Decoder instance.
 */
package com.normerix.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图片与base64之间的转换工具
 */
public class PicUtil {

    private static final Logger logger = LoggerFactory.getLogger(PicUtil.class);

    public static final Base64Decoder BASE64DECODER = new Base64Decoder();

    /**
     * base64解码器，可以容忍换行
     */
    public static class Base64Decoder {
        public byte[] decodeBuffer(String base64) throws IOException {
            try {
                // The MIME decoder skips line separators and any characters outside the base64
                // alphabet, so wrapped text decodes as one stream.
                return Base64.getMimeDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                // Bad input is rethrown as IOException so callers deal with one checked type.
                throw new IOException(e);
            }
        }
    }

    /**
     * 把base64字符串解码后写成图片文件
     */
    public static boolean generateImage(String base64, String path) {
        // The file is created before decoding, so input that cannot be decoded still leaves an
        // empty file at path while the method returns false.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(BASE64DECODER.decodeBuffer(base64));
            return true;
        } catch (Exception e) {
            logger.error("生成图片{}失败:{}", path, e.getMessage());
            return false;
        }
    }

    /**
     * 读取文件并转为base64字符串
     */
    public static String getPicBase64(String path) {
        try {
            // A missing or unreadable file is logged and gives "".
            return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            logger.error("读取图片{}失败:{}", path, e.getMessage());
            return "";
        }
    }

    /**
     * svg图片转为png图片
     */
    public static void convertSvg2Png(File svg, File png) throws IOException, TranscoderException {
        try (OutputStream out = new FileOutputStream(png)) {
            // The SVG is passed by URI, and the PNG stream closes even when transcoding throws;
            // exceptions reach the caller.
            new PNGTranscoder().transcode(new TranscoderInput(svg.toURI().toString()), new TranscoderOutput(out));
        }
    }
}
