/*
 * Stand-in for AGConnect remote config's ConfigValues (the AGConnect SDK is not served by any
 * registry here): the values of one fetch, not yet applied.
 */
package com.huawei.agconnect.remoteconfig;

import java.util.Map;

public final class ConfigValues {

    final Map<String, String> values;

    ConfigValues(Map<String, String> values) {
        this.values = values;
    }
}
