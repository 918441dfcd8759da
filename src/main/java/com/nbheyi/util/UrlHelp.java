/*
 * Holds the server base address as a mutable static string; MyApplication prefixes user image
 * paths with it.
 */
package com.nbheyi.util;

/**
 * 服务器地址(测试时改为本机服务的地址)
 */
public class UrlHelp {
	public static String WEB_SERVICE_IP = "http://127.0.0.1:8080";
}
