/*
 * STAND-IN for com.tbruyelle.rxpermissions2.RxPermissions (github.com/tbruyelle/RxPermissions), which no
 * registry here serves. Only what the program calls: new RxPermissions(Fragment) and request(String...).
 * It asks for the permissions for real, from a headless child fragment of the given fragment, and emits
 * once: true when every permission is granted (at once if they already are), false otherwise.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final Fragment mFragment;

    public RxPermissions(@NonNull Fragment fragment) {
        mFragment = fragment;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            boolean granted = true;
            for (String p : permissions)
                granted &= ContextCompat.checkSelfPermission(mFragment.requireContext(), p) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            FragmentManager fm = mFragment.getChildFragmentManager();
            RxPermissionsFragment f = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
            if (f == null) {
                f = new RxPermissionsFragment();
                fm.beginTransaction().add(f, TAG).commitNow();
            }
            f.mEmitter = emitter;
            f.requestPermissions(permissions, REQUEST_CODE);
        });
    }

    /** The headless fragment that receives the answer of the permission request. */
    public static class RxPermissionsFragment extends Fragment {
        ObservableEmitter<Boolean> mEmitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || mEmitter == null)
                return;
            boolean granted = grantResults.length > 0;
            for (int r : grantResults)
                granted &= r == PackageManager.PERMISSION_GRANTED;
            ObservableEmitter<Boolean> e = mEmitter;
            mEmitter = null;
            e.onNext(granted);
            e.onComplete();
        }
    }
}
