package org.velvebex.resident;
import android.app.Dialog;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
  private final NativeApi api;
  private final MainActivity host;
  private final ArrayDeque<String> history = new ArrayDeque<>();
  private final List<NativeApi.Call> requests = new ArrayList<>();
  private LinearLayout page;
  private JSONObject user;
  private JSONObject state = new JSONObject(), workspace = new JSONObject();
  private NativeCameraView player; private String selectedCamera;
  private NativeOwnCameras ownCamerasController;
  private LinearLayout cameraList;
  private boolean paymentBlocked;
  private int epoch; private boolean dead;
  private boolean foreground;
  private boolean pageVideoInterrupted;
  private String screen;
  private void renderCases() {
    heading("Решим вопрос вместе", "Ваши обращения и ответы администрации.");
    if (!connected()) { empty("Сначала ваш адрес", "Обращения доступны после подтверждения дома.", "✎"); return; }
    add(NativeUi.button(host, "Новое обращение  +", true, () -> caseForm(null)));
    JSONArray cases = array(workspace, "cases");
    // The new-case button above is still shown when the list is empty.
    if (cases.length() == 0) empty("Пока без обращений", copy().casesEmpty, "✎");
    for (int index = 0; index < cases.length(); index++) {
      JSONObject item = cases.optJSONObject(index); if (item != null) {
        add(NativeUi.action(host, "✎", item.optString("title"), status(item.optString("status")) + " · " + date(item.optString("updatedAt")), NativeUi.SURFACE, () -> caseDetail(item)));
      }
    }
  }
  private void caseForm(JSONObject linked) {
    LinearLayout form = NativeUi.column(host); form.setPadding(NativeUi.dp(host, 20.0F), NativeUi.dp(host, 16.0F), NativeUi.dp(host, 20.0F), NativeUi.dp(host, 16.0F));
    // Server values, in the same order as the labels below: 0 service, 1 incident, 2
    // video_request.
    String[] types = {"service", "incident", "video_request"};
    Spinner type = choices(form, "Тема", Arrays.asList("Вопрос по дому", "Инцидент", "Запрос видео"));
    // Position 2 is "video_request", so a case opened from a linked recording starts as a video
    // request.
    if (linked != null) type.setSelection(2);
    TextInputEditText title = NativeUi.field(host, form, "Кратко о вопросе", "", InputType.TYPE_CLASS_TEXT);
    TextInputEditText description = NativeUi.field(host, form, "Что произошло", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    description.setMinLines(3);
    ScrollView scroll = new ScrollView(host); scroll.addView(form);
    Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Новое обращение").setView(scroll).setNegativeButton("Отмена", null).create();
    // Starts with an empty action; the real listener is set below because it has to refer to send
    // itself.
    MaterialButton send = NativeUi.button(host, "Отправить обращение", true, () -> {});
    send.setOnClickListener(view -> {
      // Disabled so a second tap cannot send a duplicate. It is re-enabled only on failure,
      // because success closes the dialog.
      send.setEnabled(false);
      // The index into types is the spinner position, so types and the label list at 52 must keep
      // the same order and length. Without a link, cameraId, from and to are passed as null.
      api.post("/resident/cases", json("type", types[type.getSelectedItemPosition()], "title", value(title),
        "description", value(description), "cameraId", linked == null ? null : linked.optString("cameraId"),
        "from", linked == null ? null : linked.optString("from"), "to", linked == null ? null : linked.optString("to")), new NativeApi.Callback() {
        // screen is set before loadCabinet so the reload lands on the case list.
        @Override public void success(JSONObject body) { dialog.dismiss(); screen = "cases"; loadCabinet(); }
        @Override public void failure(NativeApi.ApiError error) { send.setEnabled(true); fail(error); }
      });
    });
    form.addView(send); dialog.show();
  }
  private void caseDetail(JSONObject item) {
    // The current screen is pushed so going back returns to it.
    history.push(screen); screen = "case"; begin("Обращение", address());
    heading(item.optString("title"), status(item.optString("status")));
    add(NativeUi.text(host, item.optString("description"), 16, 500, NativeUi.INK));
    JSONArray messages = array(item, "messages");
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index); if (message == null) continue;
      MaterialCardView card = NativeUi.card(host, "admin".equals(message.optString("role")) ? NativeUi.LILAC : NativeUi.SURFACE);
      LinearLayout inside = NativeUi.inside(card);
      // The system flag takes precedence over the role.
      inside.addView(NativeUi.text(host, message.optBoolean("system") ? "Система" : "admin".equals(message.optString("role")) ? "Администрация" : "Вы", 13, 700, NativeUi.MUTED));
      NativeUi.space(inside, 8); inside.addView(NativeUi.text(host, message.optString("text"), 15, 500, NativeUi.INK));
      NativeUi.space(inside, 8); inside.addView(NativeUi.text(host, date(message.optString("at")), 12, 500, NativeUi.MUTED));
      add(card);
    }
    TextInputEditText answer = NativeUi.field(host, page, "Ваш ответ", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    add(NativeUi.button(host, "Отправить ответ", true, () -> api.post("/resident/cases/" + q(item.optString("id")) + "/comments", json("text", value(answer)), callback(body -> {
      host.showMessage("Ответ отправлен"); screen = "cases"; loadCabinet();
    }))));
  }
  private void syncNoticeCount() {
    // A notice without a "read" field counts as unread. Null entries are skipped.
    JSONArray notices=array(workspace,"notices");int unread=0;
    for(int index=0;index<notices.length();index++){JSONObject item=notices.optJSONObject(index);
      if(item!=null&&!item.optBoolean("read"))unread++;}
    host.setUnreadNotices(unread);
  }
  private void renderNotices() {
    heading(copy().noticesHeading, "Новости и сообщения администрации."); syncNoticeCount();
    JSONArray notices = array(workspace, "notices");
    if (notices.length() == 0) empty("Пока тихо", "Новые сообщения администрации появятся здесь.", "✦");
    for (int index = 0; index < notices.length(); index++) {
      JSONObject item = notices.optJSONObject(index); if (item != null) add(NativeUi.action(host, "✦", item.optString("title"),
        date(item.optString("createdAt")) + (item.optBoolean("read") ? "" : " · новое"), item.optBoolean("read") ? NativeUi.SURFACE : NativeUi.LILAC, () -> notice(item)));
    }
  }
  private void notice(JSONObject item) {
    // The user id and premise are captured when the notice opens. When there is no user or no
    // connected premise, "" is used, so a later login or connection counts as a change.
    String userId=user==null?"":user.optString("id");String premise=connected()?active().optString("premise_id"):"";
    LinearLayout form=NativeUi.column(host);form.setPadding(NativeUi.dp(host,24.0F),NativeUi.dp(host,16.0F),NativeUi.dp(host,24.0F),NativeUi.dp(host,24.0F));
    form.addView(NativeUi.text(host,item.optString("text"),16,500,NativeUi.INK));
    ScrollView scroll=new ScrollView(host);scroll.addView(form);
    new MaterialAlertDialogBuilder(host).setTitle(item.optString("title")).setView(scroll).setPositiveButton("Понятно",null).show();
    // The response is ignored if the user or premise changed in the meantime.
    api.post("/resident/notices/"+q(item.optString("id"))+"/read",json(),callback(body->{
      if(user==null||!userId.equals(user.optString("id"))||!premise.equals(connected()?active().optString("premise_id"):""))return;
      JSONArray notices=array(workspace,"notices");
      for(int index=0;index<notices.length();index++){JSONObject candidate=notices.optJSONObject(index);
        // Every entry with this id is marked. A failed put is ignored and leaves that entry
        // unread.
        if(candidate!=null&&item.optString("id").equals(candidate.optString("id")))try{candidate.put("read",true);}catch(Exception ignored){}
      }
      // The cache is written so the read flag survives a restart. The list is redrawn only if the
      // user is still on the notices screen.
      api.writeCache("workspace",workspace);syncNoticeCount();if(screen.equals("notices"))render();
    }));
  }
  static String cameraTitle(JSONObject camera){String name=camera==null?"":camera.optString("name","").trim();
    // Matches the whole trimmed name, case-insensitive. A bare vendor name, optionally followed by
    // a separator and "видеонаблюдение" or "камера", gets the generic title. A null camera or a
    // blank name gives "Камера".
    if(name.matches("(?iu)dahua(?:\\s*[·•:—-]?\\s*(?:видеонаблюдение|камера))?"))return"Камера у дома";
    return name.isEmpty()?"Камера":name;}
  static String callHistoryStatus(String status) {
    switch (status) {
      case "connected": return "Разговор";
      case "ended": return "Завершён";
      case "created": return "Новый вызов";
      case "ringing": return "Входящий";
      case "answering": return "Соединение";
      default: return "Звонок";
    }
  }
  private JSONObject camera(String id) { JSONArray cameras = array(state, "cameras"); for (int i=0;i<cameras.length();i++){JSONObject item=cameras.optJSONObject(i); if(item!=null&&id.equals(item.optString("id")))return item;} return null; }
  private void renderCameras() {
    heading("Взглянуть, что снаружи", copy().camerasSub);
    // version and address are captured here, so the guard below rejects work started before a
    // reload or a premise switch.
    int version=epoch; String address=connected()?active().optString("premise_id"):"";
    // The widget acts only while this screen, epoch and premise are still current.
    add((ownCamerasController=new NativeOwnCameras(host,api,
      ()->!dead&&foreground&&user!=null&&screen.equals("cameras")&&version==epoch&&!paymentBlocked&&address.equals(connected()?active().optString("premise_id"):""),
      this::fail,this::reloadCameraList)).view());
    // Own cameras are loaded only when a premise is connected.
    if(!address.isEmpty())ownCamerasController.load();
    add(cameraList=NativeUi.column(host));
    renderCameraCards();
  }
  private void renderCameraCards(){
    // A late reload may arrive after the user has left; in that case the list is not touched.
    if(cameraList==null||!screen.equals("cameras"))return;cameraList.removeAllViews();
    JSONArray cameras=connected()?array(state,"cameras"):new JSONArray();
    // Without a connection the list is treated as empty, even if cached state still holds cameras.
    if(cameras.length()==0){MaterialCardView card=NativeUi.card(host,NativeUi.SURFACE);LinearLayout inside=NativeUi.inside(card);inside.addView(NativeUi.text(host,"◉",32,700,NativeUi.ACCENT));NativeUi.space(inside,12);inside.addView(NativeUi.text(host,"Камеры появятся здесь",20,750,NativeUi.INK));NativeUi.space(inside,8);inside.addView(NativeUi.text(host,copy().camerasEmpty,15,500,NativeUi.MUTED));cameraList.addView(card,new LinearLayout.LayoutParams(-1,-2));return;}
    for(int index=0;index<cameras.length();index++){JSONObject camera=cameras.optJSONObject(index);if(camera==null){continue;}
      MaterialCardView card=NativeUi.card(host,NativeUi.SURFACE);LinearLayout inside=NativeUi.inside(card);inside.addView(new NativeUi.Art(host,NativeCameraArtwork.file(camera),0xFF395BFF),new LinearLayout.LayoutParams(-1,NativeUi.dp(host,150.0F)));
      // Only "live" is shown in green. Any status other than "live" or "connecting" reads as no
      // stream.
      NativeUi.space(inside,12);inside.addView(NativeUi.text(host,cameraTitle(camera),21,800,NativeUi.INK));NativeUi.space(inside,6);inside.addView(NativeUi.text(host,NativeCameraArtwork.detail(camera),14,500,NativeUi.MUTED));NativeUi.space(inside,8);inside.addView(NativeUi.text(host,"live".equals(camera.optString("status"))?"●  Прямой эфир":"connecting".equals(camera.optString("status"))?"Подключается":"Нет видеопотока",14,600,"live".equals(camera.optString("status"))?NativeUi.GREEN:NativeUi.MUTED));
      // selectedCamera must be set before navigating, because renderCamera looks it up by this id.
      NativeUi.space(inside,16);inside.addView(NativeUi.button(host,"Посмотреть  →",true,()->{selectedCamera=camera.optString("id");go("camera");}));
      LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2);layout.bottomMargin=NativeUi.dp(host,16.0F);cameraList.addView(card,layout);
    }
  }
  private void reloadCameraList(){
    // Responses from an older epoch are dropped, so a slow reply cannot overwrite newer state.
    if(dead||user==null||paymentBlocked)return;int expected=epoch;
    requests.add(api.get("/resident/state",new NativeApi.Callback(){
      // state is replaced as a whole and cached, and then only the cards are redrawn.
      @Override public void success(JSONObject body){if(dead||user==null||expected!=epoch)return;state=body;api.writeCache("state",body);renderCameraCards();}
      @Override public void failure(NativeApi.ApiError error){
        // Only authentication or payment failures are reported; other failures are ignored.
        if(!dead&&expected==epoch&&(error.status==401||NativeBilling.paymentRequired(error)))fail(error);
      }
    }));
  }
  private void renderCamera() {
    // Records the interruption and creates no player while video is in use by a call.
    if(pageVideoBlocked()){pageVideoInterrupted=true;empty("Видео открыто в звонке","После закрытия вызова камера появится снова.","☎");return;}
    JSONObject camera = camera(selectedCamera);
    // Happens when the selected id is no longer in the allowed camera list.
    if (camera == null) { empty("Камера недоступна", "Обновите список разрешённых камер.", "◉"); return; }
    heading(cameraTitle(camera), NativeCameraArtwork.detail(camera) + " · прямой эфир");
    player = new NativeCameraView(host, api); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 280.0F));
    p.bottomMargin = NativeUi.dp(host, 16.0F); page.addView(player, p); player.play(camera);
    refreshCameraState();
    // Either flag enables the archive link; both default to false.
    if (camera.optBoolean("allowArchive", false) || camera.optBoolean("archiveAccess", false))
      action("◷", "Посмотреть архив", "Записи этой камеры", NativeUi.SURFACE, "archive");
    action("✎", "Сообщить о проблеме", "Напишите администрации", NativeUi.SURFACE, "cases");
  }
}
