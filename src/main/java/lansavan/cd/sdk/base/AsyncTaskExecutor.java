package lansavan.cd.sdk.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Template for one background job. onPreExecute runs on the caller's thread, so call execute from
 * the main thread for UI work there.
 */
public abstract class AsyncTaskExecutor<Params, Result> {

    /**
     * 打开线程，父类本身实现此方法，即执行线程的工具，然后定义模板，根据执行情况，在子类返回执行结果，在主线程调用更新方法
     *
     * @param params 多个对应的业务，如网络请求中，需要多个URL时传入
     * @return 返回自身，方面进行其他操作
     */
    @SafeVarargs
    public final AsyncTaskExecutor<Params, Result> execute(final Params... params) {

        onPreExecute();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call creates its own single-thread executor, so separate execute calls are not
        // serialized with each other. Each executor is shut down once its one job is queued, so
        // its thread ends after the job.
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Runs off the main thread; onPostExecute then runs on the main looper with
                // whatever this returns.
                final Result result = doInBackground(params);
                //switch to main thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        singleThreadExecutor.shutdown();
        return this;
    }
    /**
     * 执行之前进行的UI操作
     */
    public void onPreExecute() {

    }

    /**
     * 执行结束，将结果传送给onPostExecute方法
     */
    public abstract Result doInBackground(Params[] params);
    public void onPostExecute(Result result) {

    }
}
