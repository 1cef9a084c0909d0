/*
 * Holds an error code, a SocketData payload and a detail text, with plain getters and setters; the
 * nested enum pairs error names with numeric codes.
 */
package com.normerix.pojo;

import java.io.Serializable;

/**
 * 返回的错误信息
 *
 */
public class SocketResult implements Serializable {
    /**
     * Each error name carries an HTTP-style status code, e.g. NotFound is 404.
     */
    enum ErrorCode {
        Created(201),Unauthorized(401), Forbidden(403), NotFound(404);
        private final int errCode;
        private ErrorCode(int errCode){
            this.errCode=errCode;
        }

        public int getErrCode() {
            return errCode;
        }
    }
    /**
     * Stays -999 until setError_code assigns a value; data and detail stay null until set.
     */
    private Integer error_code=-999;
    private SocketData data;
    private String detail;

    public Integer getError_code() {
        return error_code;
    }

    public void setError_code(Integer error_code) {
        this.error_code = error_code;
    }

    public SocketData getData() {
        return data;
    }

    public void setData(SocketData data) {
        this.data = data;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        // detail is wrapped in single quotes and data uses its own toString, so an unset result
        // prints as SocketResult{error_code=-999, data=null, detail='null'}.
        return "SocketResult{" +
                "error_code=" + error_code +
                ", data=" + data +
                ", detail='" + detail + '\'' +
                '}';
    }
}
