package vn.lorvolor.phoneprefix;

import android.net.Uri;
import android.telecom.PhoneAccountHandle;

/**
 * Carries one outgoing call through PrefixRedirectionService. Mode 1 checks the trial off the main
 * thread, and mode 0 answers the call on the main thread.
 */
public final class RedirectionTask implements Runnable {

    public final PrefixRedirectionService service;
    public final Uri handle;
    public final PhoneAccountHandle account;
    public final boolean allowInteractiveResponse;
    public final int mode; // 0 = handle the call, otherwise = check the license first

    public RedirectionTask(PrefixRedirectionService service, Uri handle, PhoneAccountHandle account, boolean allowInteractiveResponse, int mode) {
        this.service = service;
        this.handle = handle;
        this.account = account;
        this.allowInteractiveResponse = allowInteractiveResponse;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PrefixRedirectionService.runHandleCall(service, handle, account, allowInteractiveResponse);
                break;
            default:
                PrefixRedirectionService.runLicenseCheck(service, handle, account, allowInteractiveResponse);
                break;
        }
    }
}
