package com.weldeza.wechat.app.util;

import android.os.AsyncTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;

/**
 * Extract zip files
 * 解压文件
 */
public class ZipExtractor {

    /** Progress listener interface */
    public interface ProgressListener { // 进度监听器接口
        void onProgress(double progress); // 进度回调方法
    }

    /**
     * Extract zip file
     * @param zip Zip file path
     * @param path Target directory
     * @param passwd Password
     * @param listener Progress listener
     */
    public static void unzip(String zip, String path, String passwd, ProgressListener listener) { // 解压ZIP文件

        try {
            ZipFile zipFile = new ZipFile(zip); // 创建ZipFile对象
            // The charset is set before validation and extraction, so that entry names are read as
            // UTF-8.
            zipFile.setFileNameCharset("UTF-8"); // 设置文件名编码为UTF-8

            // An invalid archive ends in the catch below, and then the listener is never called.
            if (!zipFile.isValidZipFile()) { // 验证是否可用
                throw new ZipException("压缩文件不合法，可能已经损坏！");
            }

            File desDir = new File(path); // 创建目标目录对象
            if (!desDir.exists()) { // 如果目录不存在
                desDir.mkdirs(); // 创建目录
            }

            if (zipFile.isEncrypted()) { // 如果需要密码
                zipFile.setPassword(passwd.toCharArray()); // 设置密码
            }

            // With this set, extractAll returns at once and the work goes on in the background.
            // UnzipTask then follows it through the progress monitor.
            zipFile.setRunInThread(true); // 在单独线程中解压
            zipFile.extractAll(path); // 解压到指定目录

            final ProgressMonitor progressMonitor = zipFile.getProgressMonitor(); // 获取进度监视器

            // 启动解压任务并传入监听器
            new UnzipTask(progressMonitor, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (ZipException e) { // 捕获ZIP异常
            e.printStackTrace(); // 打印堆栈跟踪
        }
    }

    /** Async task for unzipping */
    private static class UnzipTask extends AsyncTask<Void, Integer, Boolean> { // 解压缩异步任务类

        private ProgressListener listener = null; // 进度监听器
        private ProgressMonitor monitor = null; // 进度监视器
        private int progress; // 当前进度

        /** Constructor */
        public UnzipTask(ProgressMonitor monitor, ProgressListener listener) { // 构造函数
            this.monitor = monitor; // 保存监视器引用
            this.listener = listener; // 保存监听器引用
        }

        @Override
        protected Boolean doInBackground(Void... params) { // 后台执行解压任务
            /** 轮询进度 */
            while (true) { // 持续轮询进度
                try {
                    Thread.sleep(1000); // 休眠1秒

                    int percentDone = monitor.getPercentDone(); // 获取完成百分比
                    // A drop below the last reported value is taken as completion. For example, 80
                    // then 0 reports 100. If extraction ends before the first poll, STATE_READY
                    // also gives 100.
                    if (progress > percentDone || monitor.getState() == ProgressMonitor.STATE_READY) { // 监视器已不忙（结束时进度会被重置为0）
                        progress = 100; // 设置为100
                    } else {
                        progress = percentDone; // 更新进度
                    }

                    // The listener must be non-null. It is called at least once, and the last call
                    // is always 100.
                    listener.onProgress(progress); // 回调进度

                    /** 如果完成，退出循环 */
                    if (progress >= 100) { // 检查是否完成
                        break; // 跳出循环
                    }
                } catch (InterruptedException e) { // 中断异常
                    // An interrupt is swallowed and polling goes on, so the task only stops at
                    // 100.
                    e.printStackTrace(); // 打印堆栈跟踪
                }
            }
            return null; // 返回null
        }

        @Override
        protected void onPostExecute(Boolean result) { // 任务结束后执行
            super.onPostExecute(result); // 调用父类方法
        }

        @Override
        protected void onPreExecute() { // 任务执行前执行
            super.onPreExecute(); // 调用父类方法
        }

        @Override
        protected void onProgressUpdate(Integer... values) { // 进度更新时执行
            super.onProgressUpdate(values); // 调用父类方法
        }

    }
}
