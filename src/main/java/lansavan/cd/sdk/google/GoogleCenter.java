/*
 * Asks Google Play for an in-app review and shows it on the given activity. The launch runs inside
 * the request's completion callback because it needs the ReviewInfo that callback yields. The
 * listener gets an empty string only when a step fails; a successful display is only logged.
 */
package lansavan.cd.sdk.google;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Objects;

import lansavan.cd.sdk.base.OnCallBackListener;
import lansavan.cd.sdk.log.LogCenter;

public class GoogleCenter {

    /**
     * An exception thrown while creating the manager or attaching the callback is reported like
     * the asynchronous failures: one empty string to the listener.
     */
    public static void openReview(final Activity activity, final OnCallBackListener listener) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The listener is not called on this path, so callers only ever
                                // hear about failures.
                                if(task.isSuccessful()) {
                                    LogCenter.eTest("show review dialog success");
                                } else {
                                    Exception exception = Objects.requireNonNull(task.getException());
                                    LogCenter.eTest("open review dialog failed: " + exception.getMessage());
                                    listener.onCallBack("");
                                }
                            }
                        });
                    } else {
                        // A failed request never launches the flow; its message is logged and the
                        // failure is reported as an empty string.
                        Exception exception = Objects.requireNonNull(task.getException());
                        LogCenter.eTest("create review failed: " + exception.getMessage());
                        listener.onCallBack("");
                    }
                }
            });
        } catch (Exception e) {
            listener.onCallBack("");
        }
    }


}
