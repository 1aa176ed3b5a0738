/*
 * Accumulates byte arrays in order in a ByteArrayOutputStream and returns their concatenation;
 * append returns the builder so calls chain.
 */
package com.ralvivan.readcard.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @ClassName: ByteBuilder
 * @Description: 通过append添加字节数组构造新的字节数组
 */
public class ByteBuilder {

    private ByteArrayOutputStream buffer;

    private ByteBuilder() {
        this.buffer = new ByteArrayOutputStream();
    }

    public static final ByteBuilder create() {
        return new ByteBuilder();
    }

    /**
     * 添加字节数组
     */
    public ByteBuilder append(byte... bs) {
        // A null array is skipped, and append() with no arguments adds nothing.
        if (null == bs) {
            return this;
        }
        try {
            this.buffer.write(bs);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Each call returns a new copy of everything appended so far, and the builder can keep growing
     * afterwards.
     */
    public byte[] toByteArray() {
        return this.buffer.toByteArray();
    }

}
