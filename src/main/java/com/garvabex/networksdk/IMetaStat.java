package com.garvabex.networksdk;

import java.util.HashMap;

/**
 * Receives NetworkTool's log lines and the metrics of each finished call.
 */
public interface IMetaStat {
    void tlog(String operation, String content);

    void trackConn(HashMap<String, Double> metrics, HashMap<String, String> dims);
}
