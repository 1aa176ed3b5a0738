/*
 * Saves and loads a CwDemoConfig as one Java-serialized object in a file named config inside the
 * app's external pictures directory. writeConfig and readConfig must use the same path, and
 * readConfig only succeeds on a file written with a compatible CwDemoConfig class.
 */
package com.quatanex.quatanex_plugin.util;

import android.content.Context;
import android.os.Environment;

import com.quatanex.quatanex_plugin.config.CwDemoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigUtils {
    /**
     * 持久化保存配置参数对象
     */
    public static boolean writeConfig(Context context, CwDemoConfig cwDemoConfig) {
        ObjectOutputStream objectOutputStream = null;
        try {
            // Each save overwrites the file. An IOException at any step returns false, while an
            // error on close is ignored and still yields true.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) , "config");
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            objectOutputStream.writeObject(cwDemoConfig);
            objectOutputStream.flush();
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * 读取持久化的配置参数对象
     */
    public static CwDemoConfig readConfig(Context context) {
        CwDemoConfig cwDemoConfig = null;
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) , "config"));
            objectInputStream =
                    new ObjectInputStream(fileInputStream);
            // A missing file, a class mismatch or a read error leaves the result null, so callers
            // must treat null as no saved config.
            cwDemoConfig = (CwDemoConfig) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
        } finally {
            try {
                // Closing the object stream also closes the file stream beneath it; the file
                // stream is closed directly only when the object stream was never created.
                if (objectInputStream != null) {
                    objectInputStream.close();
                } else if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return cwDemoConfig;
    }
}
