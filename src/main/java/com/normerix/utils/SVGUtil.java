/*
 * Parses an SVG file with Batik and returns its width as an int, from the viewBox when present,
 * else from the width attribute.
 */
package com.normerix.utils;

import java.io.File;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGUtil {

    private static final Logger logger = LoggerFactory.getLogger(SVGUtil.class);


    /**
     * Returns 0 when parsing fails, when there are fewer than three viewBox tokens, or when the
     * width attribute is missing or not a plain number such as "100px".
     */
    public static Integer getSvgWidth(String svgURI) {
        int width = 0;
        try {
            File file = new File(svgURI);

            // 创建一个SVG文档工厂
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
            Document doc = f.createDocument(file.toURI().toString());

            //获取根元素
            Element element = doc.getDocumentElement();
            //获取svg图片viewBox
            String viewBox = element.getAttribute("viewBox");

            if (!"".equals(viewBox)) {
                String widthSVG = "";
                // Commas and runs of whitespace both separate the tokens.
                String sizeArray[] = viewBox.trim().split("[\\s,]+");
                // The viewBox order is min-x, min-y, width, height, so the third token is the
                // width. With fewer tokens widthSVG stays "", parseDouble throws, and 0 is
                // returned.
                if (sizeArray.length > 2) {
                    widthSVG = sizeArray[2];
                }
                // The cast truncates, so a viewBox of "0 0 120.7 80" gives 120.
                width = (int) Double.parseDouble(widthSVG);
            } else {
                // The DOM returns "" for a missing attribute, which makes parseDouble throw.
                Double width1 = Double.parseDouble(element.getAttribute("width"));
                width = width1.intValue();
            }
        } catch (Exception e) {
            logger.error("获取SVG图片宽度异常:{}", e.getMessage());
        }

        return width;
    }
}
