/*
 * Ordered string parameters; add replaces the value of a key already present but keeps its first
 * position.
 */
package com.melnoza.sdk.utils;

import java.util.LinkedHashMap;

/**
 * 请求参数，按添加顺序保存
 */
public class SsjjParameters extends LinkedHashMap<String, String> {
    public void add(String key, String value) {
        put(key, value);
    }
}
