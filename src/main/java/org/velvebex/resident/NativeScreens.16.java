package org.velvebex.resident;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
  private final MainActivity host;
  private final NativeApi api;
  private NativeIntercom intercom;
  private JSONObject access = new JSONObject();
  private JSONObject call;
  private String screen;
  private String selectedCamera;
  private LocalDate archiveDay;
  private JSONObject archiveSegment;
  private long pendingArchiveAt;
  private Dialog callDialog;
  private NativeIncomingCallView callView;
  private NativeCameraView callPlayer;
  private boolean pendingAnswer;
  private String pendingCallKey;
  private String shownCallKey;
  private String callStatus;
  private JSONObject callReadiness;
  private long callReadinessAt;
  private boolean callDoorPending;
  private boolean foreground;
  private boolean dead;
  private TextView callStatusLabel;

  private void renderCalls() {
    heading(copy().callsHeading, "Звонок, видео и вход — вместе.");
    MaterialCardView preview = NativeUi.card(host, NativeUi.LILAC);
    LinearLayout previewContent = NativeUi.inside(preview);
    ImageView image = new ImageView(host);
    image.setScaleType(ImageView.ScaleType.MATRIX);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    GradientDrawable imageFrame = new GradientDrawable();
    imageFrame.setColor(NativeUi.SURFACE);
    imageFrame.setCornerRadius(NativeUi.dp(host, 18f));
    image.setBackground(imageFrame);
    image.setClipToOutline(true);
    try (InputStream artwork = host.getAssets().open("art/camera-intercom-v3.webp")) {
      image.setImageBitmap(BitmapFactory.decodeStream(artwork));
    } catch (IOException ignored) {
    }
    // Scale the artwork to cover the view, centered horizontally and anchored to the top.
    image.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      Drawable drawable = image.getDrawable();
      // Guards the divisions below; if the asset failed to open there is no drawable and the image
      // stays blank.
      if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
      // Cover scaling: the larger ratio fills both sides and crops the other. A 360x180 view over
      // a 720x720 image gives max(0.5, 0.25) = 0.5, so the image draws at 360x360 and its lower
      // 180 px are cut off.
      float scale = Math.max((float) (right - left) / drawable.getIntrinsicWidth(),
        (float) (bottom - top) / drawable.getIntrinsicHeight());
      Matrix matrix = new Matrix();
      matrix.setScale(scale, scale);
      matrix.postTranslate(((right - left) - drawable.getIntrinsicWidth() * scale) / 2f, 0);
      image.setImageMatrix(matrix);
    });
    previewContent.addView(image, new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 180f)));
    NativeUi.space(previewContent, 12);
    previewContent.addView(callStatusLabel = NativeUi.text(host, callStatusText(), 19, 750, NativeUi.INK));
    NativeUi.space(previewContent, 10);
    previewContent.addView(NativeUi.text(host, "Во время входящего звонка видео появится до ответа. Микрофон включается, когда вы принимаете вызов.", 14, 500, NativeUi.MUTED));
    NativeUi.space(previewContent, 16);
    previewContent.addView(NativeUi.button(host, "Настроить фоновые звонки", false, () -> go("call-settings")));
    add(preview);
    // Door buttons and history appear only with a connected intercom.
    if (intercom == null || !connected()) {
      empty(copy().confirmPlace, "Домофон должен быть подключён и доступен вашему аккаунту.", "☎");
      return;
    }
    JSONArray doors = array(access, "doors");
    for (int index = 0; index < doors.length(); index++) {
      JSONObject door = doors.optJSONObject(index);
      if (door == null) continue;
      MaterialButton open = NativeUi.button(host, "Открыть · " + door.optString("name", "вход"), true, () -> openDoor(door));
      open.setEnabled(door.optBoolean("canOpen", false));
      add(open);
      if (!door.optBoolean("canOpen", false)) {
        add(NativeUi.text(host, "Открытие для вашего аккаунта пока недоступно. Обратитесь к администрации дома.", 13, 500, NativeUi.MUTED));
      }
    }
    api.get("/resident/intercom/history", callback(result -> {
      // The reply can arrive after navigation; results are dropped unless the calls screen is
      // still shown.
      if (!screen.equals("calls")) return;
      JSONArray calls = array(result, "calls");
      // Falls back to the "items" array when "calls" is missing or empty.
      if (calls.length() == 0) calls = array(result, "items");
      add(NativeUi.text(host, "История звонков", 23, 800, NativeUi.INK));
      if (calls.length() == 0) {
        empty("Пока без звонков", "Новые вызовы появятся здесь.", "☎");
        return;
      }
      // At most 80 entries are listed.
      for (int index = 0; index < Math.min(80, calls.length()); index++) {
        JSONObject call = calls.optJSONObject(index);
        if (call == null) continue;
        MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout content = NativeUi.inside(card);
        content.addView(NativeUi.text(host, call.optString("name", "Домофон"), 18, 750, NativeUi.INK));
        NativeUi.space(content, 8);
        // A missing createdAt reads as 0 and shows the epoch date.
        content.addView(NativeUi.text(host, date(Instant.ofEpochMilli(call.optLong("createdAt")).toString()) + " · " + callHistoryStatus(call.optString("state")), 13, 500, NativeUi.MUTED));
        JSONObject archive = object(call, "archive");
        if (archive.optBoolean("allowed")) {
          NativeUi.space(content, 14);
          content.addView(NativeUi.button(host, "Посмотреть запись", false, () -> {
            selectedCamera = call.optString("cameraId");
            // If "from" does not parse, the previous archive time and day are kept, but the
            // segment is still reset.
            try { pendingArchiveAt = Instant.parse(archive.optString("from")).toEpochMilli(); archiveDay = Instant.ofEpochMilli(pendingArchiveAt).atZone(ZoneId.systemDefault()).toLocalDate(); } catch (Exception ignored) {}
            archiveSegment = null;
            go("archive");
          }));
        }
        add(card);
      }
    }));
  }
  private String callStatusText() {
    return NativeCallReadiness.label(callStatus, intercom != null && intercom.isBackgroundEnabled(), connected(), callReadiness, callReadinessAt, System.currentTimeMillis());
  }
  private void renderCallStatus() {
    if (callStatusLabel != null) callStatusLabel.setText(callStatusText());
  }
  private void openDoor(JSONObject door) {
    if (intercom == null) return;
    // Any status other than "acknowledged" is reported as unconfirmed.
    intercom.openDoor(door, callback(result -> host.showMessage("acknowledged".equals(result.optString("status")) ? "Дверь открыта" : "Не удалось подтвердить открытие двери. Попробуйте ещё раз.")));
  }

  private void consumePendingAnswer() {
    if (!foreground || !pendingAnswer || intercom == null || call == null
        || !"ringing".equals(call.optString("state")) || !call.optString("key").equals(pendingCallKey)) return;
    pendingAnswer = false;
    String answeredKey = call.optString("key");
    host.requestMicrophone(() -> {
      // Same recheck after the permission prompt. The pending flag is cleared first, so one
      // request answers at most once.
      if (foreground && call != null && answeredKey.equals(call.optString("key"))
          && "ringing".equals(call.optString("state"))) intercom.answer(answeredKey);
    }, () -> host.showMessage("Микрофон нужен для разговора. Вызов можно сбросить или открыть дверь."));
  }

  private void showCall() {
    if (call == null || !foreground || dead) return;
    String key = call.optString("key");
    String status = call.optString("state");
    host.setCallWindowVisible(!"ended".equals(status));
    // An ended call never opens a fresh dialog; it only updates one already on screen.
    if ("ended".equals(status) && (callDialog == null || !callDialog.isShowing())) return;
    suspendPageForCall();
    // A new dialog is built when none is showing or the call key changed. Otherwise the existing
    // one is updated in place.
    if (callDialog == null || !callDialog.isShowing() || !key.equals(shownCallKey)) {
      if (callDialog != null) callDialog.dismiss();
      shownCallKey = key;
      callView = new NativeIncomingCallView(host, call.optString("title", "Домофон"));
      JSONObject videoCamera = camera(call.optString("cameraId"));
      if (videoCamera != null && !"ended".equals(status)) {
        callPlayer = new NativeCameraView(host, api);
        callPlayer.setControls(false);
        callView.media(callPlayer);
        callPlayer.play(videoCamera);
      } else {
        callView.noVideo();
      }
      callDialog = new Dialog(host, R.style.Theme_VelveBex);
      callDialog.setContentView(callView);
      callDialog.setCancelable(false);
      // Captured so a dismiss listener that runs after a replacement dialog was created does not
      // release or clear the newer dialog and player.
      Dialog currentDialog = callDialog;
      NativeCameraView currentPlayer = callPlayer;
      currentDialog.setOnDismissListener(dialog -> {
        if (currentPlayer != null) currentPlayer.release();
        if (callPlayer == currentPlayer) callPlayer = null;
        // Only the dialog that is still current hides the call window and resumes the page.
        if (callDialog == currentDialog) {
          host.setCallWindowVisible(false);
          callDialog = null;
          resumePageAfterCall();
        }
      });
      Window callWindow = callDialog.getWindow();
      if (callWindow != null) {
        callWindow.setBackgroundDrawable(new ColorDrawable(0xFF0D1422));
        callWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Do not let an incoming call dim the application window behind it.
        callWindow.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowCompat.setDecorFitsSystemWindows(callWindow, false);
        WindowInsetsControllerCompat controller =
          new WindowInsetsControllerCompat(callWindow, callView);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
      }
      ViewCompat.setOnApplyWindowInsetsListener(callView, (view, insets) -> {
        Insets os = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(os.left, os.top, os.right, os.bottom);
        // Insets are returned unconsumed after padding the view.
        return insets;
      });
      callDialog.show();
      // -1 is MATCH_PARENT, so the call window fills the screen.
      if (callWindow != null) callWindow.setLayout(-1, -1);
      ViewCompat.requestApplyInsets(callView);
      host.setCallWindowVisible(!"ended".equals(status));
    }
    Window window = callDialog.getWindow();
    if (window != null) {
      if ("ended".equals(status)) {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      } else {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      }
    }
    // Video stops when the call ends, but the dialog stays until "Закрыть" is pressed.
    if ("ended".equals(status) && callPlayer != null) {
      callPlayer.release();
      callPlayer = null;
    }
    callView.state(status);
    LinearLayout actions = callView.actions;
    // Actions are rebuilt on every refresh, so each state adds only its own buttons.
    actions.removeAllViews();
    JSONObject door = null;
    JSONArray doors = array(access, "doors");
    for (int index = 0; index < doors.length(); index++) {
      JSONObject value = doors.optJSONObject(index);
      // The call's door is matched by id. With no match, canOpen is false and the open action does
      // nothing.
      if (value != null && value.optString("id").equals(call.optString("doorId"))) {
        door = value;
        break;
      }
    }
    boolean canOpen = door != null && door.optBoolean("canOpen", false);
    JSONObject callDoor = door;
    Runnable openDoor = () -> {
      if (callDoor != null) openCallDoor(callDoor, key);
    };
    if ("ringing".equals(status)) {
      // State and key are checked again when permission is granted, because the call may have
      // ended or been replaced while the prompt was open.
      callView.ringing(() -> host.requestMicrophone(() -> {
        if (foreground && intercom != null && call != null
            && key.equals(call.optString("key")) && "ringing".equals(call.optString("state"))) {
          intercom.answer(key);
        }
      }, () -> host.showMessage("Без разрешения микрофона можно открыть дверь или отклонить вызов.")),
        openDoor, canOpen, callDoorPending, () -> {
          if (intercom != null) intercom.decline(key);
        });
    }
    if ("connected".equals(status)) {
      callView.connected(call.optBoolean("muted"), () -> {
        if (intercom != null && call != null && key.equals(call.optString("key"))) intercom.toggleMute();
      }, openDoor, canOpen, callDoorPending, () -> {
        if (intercom != null) intercom.hangup(key);
      });
    }
    if ("connecting".equals(status)) {
      callView.connecting(openDoor, canOpen, callDoorPending, () -> {
        if (intercom != null) intercom.hangup(key);
      });
    }
    if (!call.optString("error").isEmpty()) {
      // A lowercase snake_case value is treated as an error code and mapped to text. Anything else
      // is shown verbatim.
      callView.note(call.optString("error").matches("[a-z_]+")
          ? NativeModels.errorMessage(call.optString("error")) : call.optString("error"),
        0xFFFFA6B2);
    }
    if ("ended".equals(status)) {
      callView.note(NativeModels.callEndMessage(call.optString("endReason")), 0xFFB7C6DD);
      NativeUi.space(actions, 12);
      actions.addView(callView.action("Закрыть", 0xFF35415B, () -> {
        callDialog.dismiss();
        // Clearing the shown key means a later call with the same key opens a new dialog.
        shownCallKey = "";
        call = null;
      }));
    }
  }

  private void openCallDoor(JSONObject door, String key) {
    // Only one door request runs at a time, and only for the call that is still current and not
    // ended.
    if (intercom == null || callDoorPending || call == null || !key.equals(call.optString("key"))
        || "ended".equals(call.optString("state"))) return;
    callDoorPending = true;
    // Redraw so the buttons show the pending state before the request completes.
    showCall();
    intercom.openDoor(door, new NativeApi.Callback() {
      @Override
      public void success(JSONObject result) {
        if (dead) return;
        completed();
        host.showMessage("acknowledged".equals(result.optString("status"))
          ? "Дверь открыта" : "Не удалось подтвердить открытие двери. Вызов продолжается.");
      }
      @Override
      public void failure(NativeApi.ApiError error) {
        if (dead) return;
        completed();
        fail(error);
      }
      private void completed() {
        callDoorPending = false;
        // Redraw only while a call is still present and the screen is in front.
        if (call != null && foreground && !dead) showCall();
      }
    });
  }

}
