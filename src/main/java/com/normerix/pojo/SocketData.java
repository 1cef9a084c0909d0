/*
 * Serializable outcome of one socket command, pairing a result message and the received text with
 * the RequestInfo behind them and an array of SensorNodeData. A fresh instance reports the failure
 * message and an empty receive string until setters overwrite them, so a caller that never records
 * success still hands back the failure text.
 */
package com.normerix.pojo;

import java.io.Serializable;
import java.util.Arrays;

public class SocketData implements Serializable {
        private String result="execute command fail";
        private String receiveData="";
        private RequestInfo requestInfo;//记录请求参数的数据
        /**
         * Null until set; toString then prints "null" for it through Arrays.toString.
         */
        private SensorNodeData[] dataArray;

        public String getResult() {
                return result;
        }

        public void setResult(String result) {
                this.result = result;
        }

        public String getReceiveData() {
                return receiveData;
        }

        public void setReceiveData(String receiveData) {
                this.receiveData = receiveData;
        }

        public RequestInfo getRequestInfo() {
                return requestInfo;
        }

        public void setRequestInfo(RequestInfo requestInfo) {
                this.requestInfo = requestInfo;
        }

        public SensorNodeData[] getDataArray() {
                return dataArray;
        }

        public void setDataArray(SensorNodeData[] dataArray) {
                this.dataArray = dataArray;
        }

        @Override
        public String toString() {
                return "SocketData{" +
                        "result='" + result + '\'' +
                        ", receiveData='" + receiveData + '\'' +
                        ", requestInfo=" + requestInfo +
                        ", dataArray=" + Arrays.toString(dataArray) +
                        '}';
        }
}
