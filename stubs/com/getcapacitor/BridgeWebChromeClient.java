// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here; the app calls members no published
// Capacitor has). The WebView's chrome client: the page's dialogs, file choosers and permission
// requests, answered through the app's lambda classes (FileChooserResultListener,
// JsDialogClickListener, JsDialogCancelListener, ChromeClientResultCallback,
// PermissionRequestListener, PluginResultCallback).
package com.getcapacitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BridgeWebChromeClient extends WebChromeClient {
    static final int FILE_CHOOSER_REQUEST = 0x4301;
    static final int PERMISSION_REQUEST = 0x4302;

    interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    interface PermissionListener {
        void onPermissionSelect(Boolean granted);
    }

    private final Bridge bridge;
    private ActivityResultListener activityListener;
    private PermissionListener permissionListener;

    BridgeWebChromeClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Capacitor's chrome client answers true without a dialog while the activity is finishing.
        // This stub shows the dialog in any activity state, here and in the confirm and prompt
        // handlers below.
        new AlertDialog.Builder(bridge.getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(bridge.getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText input = new EditText(bridge.getActivity());
        input.setId(android.R.id.edit);
        input.setText(defaultValue);
        new AlertDialog.Builder(bridge.getActivity())
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 3))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Activity activity = bridge.getActivity();
        List<String> missing = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO
                    : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA : null;
            if (permission != null && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        permissionListener = new PermissionRequestListener(request);
        if (missing.isEmpty()) {
            new ChromeClientResultCallback(this, 0).onActivityResult(Collections.emptyMap());
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        boolean multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        // When the page asks to capture an image or video, Capacitor can open the camera. This
        // stub always launches the plain chooser intent from the params.
        Intent intent = params.createIntent();
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        activityListener = new FileChooserResultListener(filePathCallback, multiple ? 1 : 0);
        try {
            bridge.getActivity().startActivityForResult(intent, FILE_CHOOSER_REQUEST);
        } catch (ActivityNotFoundException e) {
            activityListener = null;
            filePathCallback.onReceiveValue(null);
        }
        return true;
    }

    /** ChromeClientResultCallback kind 0: the permission results (name to granted) answer the pending request. */
    public static void answerPermissionRequest(BridgeWebChromeClient client, Map results) {
        PermissionListener listener = client.permissionListener;
        client.permissionListener = null;
        if (listener != null) {
            listener.onPermissionSelect(!results.containsValue(Boolean.FALSE));
        }
    }

    /** ChromeClientResultCallback other kinds: an activity result answers the pending chooser. */
    public static void answerFileChooser(BridgeWebChromeClient client, ActivityResult result) {
        ActivityResultListener listener = client.activityListener;
        client.activityListener = null;
        if (listener != null) {
            listener.onActivityResult(result);
        }
    }

    /** PermissionRequestListener: the page's permission request is granted or denied. */
    public static void decidePermission(PermissionRequest request, Boolean granted) {
        if (granted) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    /** JsDialogCancelListener kind 0: the alert was dismissed. */
    public static void alertDismissed(JsResult result, DialogInterface dialog) {
        result.cancel();
    }

    /** JsDialogCancelListener kind 1: the confirm was dismissed. */
    public static void confirmDismissed(JsResult result, DialogInterface dialog) {
        result.cancel();
    }

    /** JsDialogCancelListener other kinds: the prompt was dismissed. */
    public static void promptDismissed(JsPromptResult result, DialogInterface dialog) {
        result.cancel();
    }

    /** JsDialogClickListener kind 0: the alert's OK. */
    public static void alertOk(JsResult result, DialogInterface dialog, int which) {
        result.confirm();
    }

    /** JsDialogClickListener kind 1: the confirm's OK. */
    public static void confirmOk(JsResult result, DialogInterface dialog, int which) {
        result.confirm();
    }

    /** JsDialogClickListener kind 2: the confirm's Cancel. */
    public static void confirmCancel(JsResult result, DialogInterface dialog, int which) {
        result.cancel();
    }

    /** JsDialogClickListener other kinds: a prompt button; OK confirms with the typed text. */
    public static void promptButton(JsPromptResult result, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            EditText input = ((AlertDialog) dialog).findViewById(android.R.id.edit);
            result.confirm(input.getText().toString());
        } else {
            result.cancel();
        }
    }

    /** FileChooserResultListener kind 0: one chosen file (or none). */
    public static void singleFileChosen(ValueCallback callback, ActivityResult result) {
        callback.onReceiveValue(FileChooserParams.parseResult(result.getResultCode(), result.getData()));
    }

    /** FileChooserResultListener other kinds: several chosen files (or none). */
    public static void filesChosen(ValueCallback callback, ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            callback.onReceiveValue(null);
            return;
        }
        ClipData clip = data.getClipData();
        if (clip == null) {
            callback.onReceiveValue(data.getData() == null ? null : new Uri[] {data.getData()});
            return;
        }
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int index = 0; index < uris.length; index++) {
            uris[index] = clip.getItemAt(index).getUri();
        }
        callback.onReceiveValue(uris);
    }

    /** PluginResultCallback as a result listener: a capture written to the given uri. */
    public static void captureTaken(Uri uri, ValueCallback callback, ActivityResult result) {
        callback.onReceiveValue(result.getResultCode() == Activity.RESULT_OK ? new Uri[] {uri} : null);
    }
}
