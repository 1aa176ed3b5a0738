/*
 * Stand-in for CloudWalk's OCR settings (not served by any registry); CwDemoConfig holds and
 * serializes one.
 */
package cn.cloudwalk.libproject.config;

import java.io.Serializable;

public class CwOcrConfig implements Serializable {
}
