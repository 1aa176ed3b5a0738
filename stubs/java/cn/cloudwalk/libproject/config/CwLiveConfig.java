/*
 * Stand-in for CloudWalk's liveness settings (not served by any registry); CwDemoConfig holds and
 * serializes one.
 */
package cn.cloudwalk.libproject.config;

import java.io.Serializable;

public class CwLiveConfig implements Serializable {
}
