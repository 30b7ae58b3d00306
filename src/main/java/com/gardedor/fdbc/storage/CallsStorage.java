package com.gardedor.fdbc.storage;

import com.gardedor.fdbc.ExtId;

import java.nio.file.Paths;

/**
 * Names the files that hold call data.
 */
public final class CallsStorage {
    private CallsStorage() {
    }

    /**
     * Names the extension file that holds an ExtId's block: {@code dataPath/AGENT-DAY-HOUR.ext}, where
     * AGENT is the agent id as 16 hex digits and DAY and HOUR are the ExtId's day and hour in decimal.
     * @param dataPath the base path of the call data
     * @param agentId the id of the agent that the calls come from
     * @param extId the extension id whose day and hour pick the file
     * @return the path of the extension file
     */
    public static String getCallsExtFile(String dataPath, long agentId, ExtId extId) {
        String name = String.format("%016x-%d-%d.ext", agentId, extId.getDay(), extId.getHour());
        return Paths.get(dataPath, name).toString();
    }
}
