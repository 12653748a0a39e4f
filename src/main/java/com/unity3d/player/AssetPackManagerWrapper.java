/*
 * Wraps the Play asset pack manager behind AssetPackManagerApi as a single lazily created
 * instance, turning its Task results and state updates into calls on the caller's callback
 * interfaces. Each request captures the requesting thread's Looper and posts its results back
 * there through a Handler, so callbacks run on the thread that asked. Status queries and the
 * cellular confirmation are one-shot requests. fetchDownloadStatus checks each pack and passes any
 * pack that has not finished to startFetch, which begins a download and follows it with one shared
 * state listener. That listener and the pendingPacks set are shared state guarded by the
 * instance's monitor, and the listener is unregistered once every pending pack reaches a final
 * status.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements AssetPackManagerApi {
    /**
     * Sole instance. The private constructor throws if this is already set, so creation has to go
     * through getInstance2.
     */
    private static AssetPackManagerWrapper instance;
    private AssetPackManager assetPackManager;
    /**
     * Names passed to startFetch whose final status has not arrived yet. It is read and changed
     * only while the instance's monitor is held.
     */
    private HashSet pendingPacks;
    /**
     * The shared StateUpdateListener registered by startFetch, or null when none is registered. It
     * is cleared once pendingPacks drains, so the next startFetch registers a new one.
     */
    private Object stateListener;

    /**
     * Handles the one-off getPackStates result for a single pack requested by fetchDownloadStatus.
     * It either reports a final state or hands the pack to startFetch.
     */
    private static final class DownloadStatusListener implements OnCompleteListener {
        private IAssetPackManagerDownloadStatusCallback callback;
        private Looper looper;
        private String packName;

        public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback statusCallback, String name) {
            this.callback = statusCallback;
            // Captured on the requesting thread so that reports are posted back to that thread.
            this.looper = Looper.myLooper();
            this.packName = name;
        }

        /**
         * Builds a one-off update for the single callback with a progress percent of zero. Bytes
         * downloaded equal totalBytes only for status 4: status 4 with 1000 total bytes reports
         * 1000 of 1000, while any other status reports 0 of 1000.
         */
        private void notifyStatus(String name, int status, int errorCode, long totalBytes) {
            new Handler(this.looper).post(new StatusUpdateRunnable(Collections.singleton(this.callback), name, status, totalBytes, status == 4 ? totalBytes : 0, 0, errorCode));
        }

        @Override
        public final void onComplete(Task task) {
            AssetPackStates assetPackStates;
            try {
                // getResult throws RuntimeExecutionException when the query failed. The failure is
                // reported as status 0 with zero bytes and the error code found in the exception's
                // cause chain.
                assetPackStates = (AssetPackStates) task.getResult();
            } catch (RuntimeExecutionException e) {
                notifyStatus(this.packName, 0, AssetPackManagerWrapper.getErrorCode(e), 0);
                return;
            }
            Map packStates = assetPackStates.packStates();
            // An empty result reports nothing to the callback.
            if (packStates.size() == 0) {
                return;
            }
            Iterator it = packStates.values().iterator();
            while (it.hasNext()) {
                AssetPackState assetPackState = (AssetPackState) it.next();
                // A nonzero error code, or status 4, 5 or 0 (completed, failed and unknown in the
                // asset pack API), is reported directly using the query's totalBytes.
                if (assetPackState.errorCode() != 0 || assetPackState.status() == 4 || assetPackState.status() == 5 || assetPackState.status() == 0) {
                    notifyStatus(assetPackState.name(), assetPackState.status(), assetPackState.errorCode(), assetPackStates.totalBytes());
                } else {
                    // Pack is still in progress: keep following it through the state listener
                    AssetPackManagerWrapper.instance.startFetch(assetPackState.name(), this.callback, this.looper);
                }
            }
        }
    }

    /**
     * Delivers the outcome of the cellular data confirmation dialog. Only the success path is
     * listened to, so a failed task posts nothing.
     */
    private static final class MobileDataConfirmationListener implements OnSuccessListener {
        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private Looper looper;

        private static final class ConfirmationRunnable implements Runnable {
            private IAssetPackManagerMobileDataConfirmationCallback callback;
            private boolean confirmed;

            ConfirmationRunnable(IAssetPackManagerMobileDataConfirmationCallback confirmationCallback, boolean isConfirmed) {
                this.callback = confirmationCallback;
                this.confirmed = isConfirmed;
            }

            @Override
            public final void run() {
                this.callback.onMobileDataConfirmationResult(this.confirmed);
            }
        }

        public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback confirmationCallback) {
            this.callback = confirmationCallback;
            this.looper = Looper.myLooper();
        }

        private void notifyResult(Integer resultCode) {
            if (this.callback != null) {
                // Only RESULT_OK counts as confirmation; every other code is passed on as
                // declined.
                new Handler(this.looper).post(new ConfirmationRunnable(this.callback, resultCode.intValue() == Activity.RESULT_OK));
            }
        }

        @Override
        public final void onSuccess(Object result) {
            notifyResult((Integer) result);
        }
    }

    /**
     * Turns one getPackStates query for several packs into a single callback call with parallel
     * arrays of names, statuses and error codes.
     */
    private static final class StatusQueryListener implements OnCompleteListener {
        private IAssetPackManagerStatusQueryCallback callback;
        private Looper looper;
        private String[] packNames;

        private static final class StatusResultRunnable implements Runnable {
            private IAssetPackManagerStatusQueryCallback callback;
            private int[] errorCodes;
            private String[] packNames;
            private int[] statuses;
            private long totalBytes;

            StatusResultRunnable(IAssetPackManagerStatusQueryCallback queryCallback, long bytes, String[] names, int[] packStatuses, int[] packErrorCodes) {
                this.callback = queryCallback;
                this.totalBytes = bytes;
                this.packNames = names;
                this.statuses = packStatuses;
                this.errorCodes = packErrorCodes;
            }

            @Override
            public final void run() {
                this.callback.onStatusResult(this.totalBytes, this.packNames, this.statuses, this.errorCodes);
            }
        }

        public StatusQueryListener(IAssetPackManagerStatusQueryCallback queryCallback, String[] names) {
            this.callback = queryCallback;
            this.looper = Looper.myLooper();
            this.packNames = names;
        }

        @Override
        public final void onComplete(Task task) {
            // With no callback the result is dropped without the task being read.
            if (this.callback == null) {
                return;
            }
            AssetPackStates assetPackStates;
            try {
                assetPackStates = (AssetPackStates) task.getResult();
            } catch (RuntimeExecutionException e) {
                // On failure the exception message is searched for each requested name in order,
                // and the first name it contains as a substring gets a single-entry result with
                // status 0. For names {"packA","packB"} and a message that mentions only packB,
                // just packB is reported.
                String message = e.getMessage();
                for (String name : this.packNames) {
                    if (message.contains(name)) {
                        new Handler(this.looper).post(new StatusResultRunnable(this.callback, 0, new String[]{name}, new int[]{0}, new int[]{AssetPackManagerWrapper.getErrorCode(e)}));
                        return;
                    }
                }
                // When no name appears in the message, every requested pack is reported in request
                // order with status 0 and the same error code.
                int[] statuses = new int[this.packNames.length];
                int[] errorCodes = new int[this.packNames.length];
                for (int i = 0; i < this.packNames.length; i++) {
                    statuses[i] = 0;
                    errorCodes[i] = AssetPackManagerWrapper.getErrorCode(e);
                }
                new Handler(this.looper).post(new StatusResultRunnable(this.callback, 0, this.packNames, statuses, errorCodes));
                return;
            }
            // On success the arrays follow the map's iteration order, which need not match the
            // requested order, and the single totalBytes covers all packs in the result.
            Map packStates = assetPackStates.packStates();
            String[] names = new String[packStates.size()];
            int[] statuses = new int[packStates.size()];
            int[] errorCodes = new int[packStates.size()];
            int index = 0;
            for (AssetPackState assetPackState : (Collection<AssetPackState>) packStates.values()) {
                names[index] = assetPackState.name();
                statuses[index] = assetPackState.status();
                errorCodes[index] = assetPackState.errorCode();
                index++;
            }
            new Handler(this.looper).post(new StatusResultRunnable(this.callback, assetPackStates.totalBytes(), names, statuses, errorCodes));
        }
    }

    /**
     * Receives asset pack state changes from the manager and forwards each one to a set of
     * download callbacks on one looper. Both startFetch (for the shared listener) and
     * registerCallback create instances.
     */
    private final class StateUpdateListener implements AssetPackStateUpdateListener {
        private HashSet callbacks = new HashSet();
        /**
         * All callbacks in the set share this looper. For the shared listener it is the looper of
         * the first startFetch caller, so callbacks added later through addCallback are also
         * called on it.
         */
        private Looper looper;

        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback statusCallback) {
            this(statusCallback, Looper.myLooper());
        }

        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback statusCallback, Looper looper) {
            this.callbacks.add(statusCallback);
            this.looper = looper;
        }

        /**
         * Shallow copy, so the posted runnable iterates a snapshot that later addCallback calls
         * cannot change.
         */
        private static Set copySet(HashSet hashSet) {
            return (Set) hashSet.clone();
        }

        private synchronized void handleStateUpdate(AssetPackState assetPackState) {
            // Statuses 4, 5 and 0 end tracking for the pack, and when no pending packs remain the
            // shared listener is unregistered and cleared. Every StateUpdateListener runs this
            // step, including the ones made by registerCallback.
            if (assetPackState.status() == 4 || assetPackState.status() == 5 || assetPackState.status() == 0) {
                synchronized (AssetPackManagerWrapper.instance) {
                    AssetPackManagerWrapper.this.pendingPacks.remove(assetPackState.name());
                    if (AssetPackManagerWrapper.this.pendingPacks.isEmpty()) {
                        AssetPackManagerWrapper.this.unregisterListener(AssetPackManagerWrapper.this.stateListener);
                        AssetPackManagerWrapper.this.stateListener = null;
                    }
                }
            }
            // Every update, final or not, is forwarded with the full byte and percent figures
            // taken from the state.
            if (this.callbacks.size() != 0) {
                new Handler(this.looper).post(new StatusUpdateRunnable(copySet(this.callbacks), assetPackState.name(), assetPackState.status(), assetPackState.totalBytesToDownload(), assetPackState.bytesDownloaded(), assetPackState.transferProgressPercentage(), assetPackState.errorCode()));
            }
        }

        public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback statusCallback) {
            this.callbacks.add(statusCallback);
        }

        public final void onStateUpdate(Object state) {
            handleStateUpdate((AssetPackState) state);
        }
    }

    private static final class StatusUpdateRunnable implements Runnable {
        private Set callbacks;
        private long bytesDownloaded;
        private int errorCode;
        private String packName;
        private int progressPercent;
        private int status;
        private long totalBytes;

        StatusUpdateRunnable(Set callbackSet, String name, int packStatus, long bytesTotal, long bytesDone, int percent, int packErrorCode) {
            this.callbacks = callbackSet;
            this.packName = name;
            this.status = packStatus;
            this.totalBytes = bytesTotal;
            this.bytesDownloaded = bytesDone;
            this.progressPercent = percent;
            this.errorCode = packErrorCode;
        }

        @Override
        public final void run() {
            for (IAssetPackManagerDownloadStatusCallback callback : (Set<IAssetPackManagerDownloadStatusCallback>) this.callbacks) {
                callback.onStatusUpdate(this.packName, this.status, this.totalBytes, this.bytesDownloaded, this.progressPercent, this.errorCode);
            }
        }
    }

    /**
     * Starts a download for one pack and makes sure the shared listener will report on it. The
     * first call registers a new listener on the given looper, and later calls made while it is
     * registered only add the callback. The name enters pendingPacks before fetch so that the
     * final update can remove it. All of this runs under the instance's monitor, the same lock
     * handleStateUpdate takes.
     */
    private void startFetch(String name, IAssetPackManagerDownloadStatusCallback statusCallback, Looper looper) {
        synchronized (instance) {
            if (this.stateListener == null) {
                StateUpdateListener stateUpdateListener = new StateUpdateListener(statusCallback, looper);
                this.assetPackManager.registerListener(stateUpdateListener);
                this.stateListener = stateUpdateListener;
            } else {
                ((StateUpdateListener) this.stateListener).addCallback(statusCallback);
            }
            this.pendingPacks.add(name);
            this.assetPackManager.fetch(Collections.singletonList(name));
        }
    }

    /**
     * Creates the single instance on the first call and returns it afterwards. The context is used
     * only on that first call.
     */
    public static AssetPackManagerApi getInstance2(Context context) {
        if (instance == null) {
            instance = new AssetPackManagerWrapper(context);
        }
        return instance;
    }

    /**
     * Walks the cause chain and returns the code of the first AssetPackException found, or -100
     * when the chain holds none.
     */
    private static int getErrorCode(Throwable throwable) {
        do {
            if (throwable instanceof AssetPackException) {
                return ((AssetPackException) throwable).getErrorCode();
            }
            throwable = throwable.getCause();
        } while (throwable != null);
        return -100;
    }

    private AssetPackManagerWrapper(Context context) {
        if (instance == null) {
            this.assetPackManager = AssetPackManagerFactory.getInstance(context);
            this.pendingPacks = new HashSet();
        } else {
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }
    }

    /**
     * Registers a separate listener for this callback on the caller's looper and returns it as the
     * handle that unregisterListener takes. It is not the shared listener that startFetch uses.
     */
    @Override
    public final Object registerCallback(IAssetPackManagerDownloadStatusCallback statusCallback) {
        StateUpdateListener stateUpdateListener = new StateUpdateListener(statusCallback);
        this.assetPackManager.registerListener(stateUpdateListener);
        return stateUpdateListener;
    }

    @Override
    public final void unregisterListener(Object listener) {
        // Anything other than a StateUpdateListener, including null, is ignored.
        if (listener instanceof StateUpdateListener) {
            this.assetPackManager.unregisterListener((StateUpdateListener) listener);
        }
    }

    /**
     * Queries each name separately, so every pack gets its own DownloadStatusListener and its own
     * failure report.
     */
    @Override
    public final void fetchDownloadStatus(String[] names, IAssetPackManagerDownloadStatusCallback statusCallback) {
        for (String name : names) {
            this.assetPackManager.getPackStates(Collections.singletonList(name)).addOnCompleteListener(new DownloadStatusListener(statusCallback, name));
        }
    }

    @Override
    public final void queryPackStatus(String[] names, IAssetPackManagerStatusQueryCallback queryCallback) {
        this.assetPackManager.getPackStates(Arrays.asList(names)).addOnCompleteListener(new StatusQueryListener(queryCallback, names));
    }

    @Override
    public final void cancelPacks(String[] names) {
        this.assetPackManager.cancel(Arrays.asList(names));
    }

    @Override
    public final void removePack(String name) {
        this.assetPackManager.removePack(name);
    }

    @Override
    public final String getPackPath(String name) {
        AssetPackLocation packLocation = this.assetPackManager.getPackLocation(name);
        // A null location is returned as an empty string, so callers never receive null.
        return packLocation == null ? "" : packLocation.assetsPath();
    }

    @Override
    public final void showCellularConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback confirmationCallback) {
        this.assetPackManager.showCellularDataConfirmation(activity).addOnSuccessListener(new MobileDataConfirmationListener(confirmationCallback));
    }
}
