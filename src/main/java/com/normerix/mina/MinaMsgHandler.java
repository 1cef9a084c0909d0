/*
 * Single-method callback contract that receives a message as a String.
 */
package com.normerix.mina;

/**消息处理接口。
 *
 */
public interface MinaMsgHandler {
    public void handle(String str);
}
