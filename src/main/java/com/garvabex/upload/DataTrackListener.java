/*
 * Callback that receives one named tracking event with its property map.
 */
package com.garvabex.upload;

import java.util.Map;

public interface DataTrackListener {
    void onTrackData(String event, Map<String, Object> properties);
}
