/*
 * Connection state of a reader device: free or connected.
 */
package com.ralvivan.readcard.reader.util;

/**
 * 设备连接状态
 */
public enum ConnectionState {
    FREE, CONNECTED
}
