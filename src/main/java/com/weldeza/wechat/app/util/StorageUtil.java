package com.weldeza.wechat.app.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Storage utility class for managing storage-related operations
 */
public class StorageUtil { // 存储工具类，管理存储相关操作
    
    /**
     * Get the storage path for the specified storage type
     * @param context Application context
     * @param isRemovable true=external storage(SD card), false=internal storage
     * @return Storage path or null if not found
     */
    public static String getVolumePath(Context context, boolean isRemovable) { // 根据存储类型获取存储路径
        // The lookup below is done by name through reflection, so every failure is caught and ends
        // in the null return at the bottom.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE); // 获取系统存储服务
        
        try { // 尝试使用反射获取存储卷信息
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume"); // 获取StorageVolume类
            
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList"); // 获取卷列表方法
            Method getPath = storageVolumeClazz.getMethod("getPath"); // 获取路径方法
            Method isRemovableMethod = storageVolumeClazz.getMethod("isRemovable"); // 获取可移除性方法
            
            Object volumes = getVolumeList.invoke(storageManager); // 调用方法获取卷列表
            final int length = Array.getLength(volumes); // 获取数组长度
            
            // Volumes are checked in list order and the first one whose removable flag matches
            // wins. Later volumes of the same kind are never returned.
            for (int i = 0; i < length; i++) { // 遍历所有存储卷
                Object volume = Array.get(volumes, i); // 获取当前卷对象
                String path = (String) getPath.invoke(volume); // 获取路径
                boolean removable = (boolean) isRemovableMethod.invoke(volume); // 获取可移除性
                
                if (isRemovable == removable) { // 如果可移除性符合要求
                    return path; // 返回路径
                }
            }
        } catch (ClassNotFoundException e) { // 类未找到异常
            e.printStackTrace(); // 打印错误堆栈
        } catch (InvocationTargetException e) { // 方法调用目标异常
            e.printStackTrace(); // 打印错误堆栈
        } catch (NoSuchMethodException e) { // 方法未找到异常
            e.printStackTrace(); // 打印错误堆栈
        } catch (IllegalAccessException e) { // 非法访问异常
            e.printStackTrace(); // 打印错误堆栈
        }
        // Also reached when no volume matches the requested kind, so callers must handle null.
        return null; // 未找到返回null
    }
    
}
