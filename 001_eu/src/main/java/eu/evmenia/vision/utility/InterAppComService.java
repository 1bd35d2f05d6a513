/*
 * Serves a bound client over a Messenger, answering two request codes with JSON built from
 * per-device configuration files under the app's files directory. A request's `what` selects the
 * work: 1 gathers device entries enriched with API-user credentials, 2 gathers each device's raw
 * communication settings, and anything else is reported as unknown. The handler resets the shared
 * error fields, runs the chosen builder, appends an error object and the request code, and sends
 * the JSON string back to the sender's `replyTo`. On a brand server device both builders skip
 * `devices.json` and produce a single local entry keyed "0" instead.
 */
package eu.evmenia.vision.utility;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterAppComService extends Service {
    /**
     * Relative to `getFilesDir()`, so `devices.json` is read from
     * `<filesDir>/settings/conf/devices.json` and per-device files from
     * `<filesDir>/settings/conf/<key>/`.
     */
    private static final String REL_PATH_CONFIGURATION_FILES = "/settings/conf/";
    private static final String CONFIGURATION_FILE_DB_PERSISTENT = "database_persistent.json";
    private static final String CONFIGURATION_FILE_COMUNICATION  = "comunication.json";
    private static final String CONFIGURATION_FILE_DEVICES = "devices.json";
    /**
     * Codes sent back in `error.code`; -1 means the request succeeded, and the handler resets to
     * it at the start of every message.
     */
    private static final int ERROR_NO_ERROR = -1;
    private static final int ERROR_UNKNOWN_REQUEST_CODE = 0;
    private static final int ERROR_PARSING_DEVICE_INFO_FAILED = 1;
    private static final int ERROR_PARSING_COMUNICATION_INFO_FAILED = 2;
    private static final int ERROR_FILE_NOT_FOUND = 3;
    private static final int ERROR_PARSING_PERSISTENT_API_USER_NOT_FOUND = 4;
    private static final int ERROR_PARSING_PERSISTENT_API_USER_NOT_ENABLED = 5;

    /**
     * Joined into the path `users/objects_list/90`, used both to walk the persistent database JSON
     * and as the key passed to the shell `config get` on server devices.
     */
    private static final String DB_PATH_USERS_LIST = "users/objects_list";
    private static final String DB_ID_USER_API = "90";
    private static final String DB_PATH_USER_API = DB_PATH_USERS_LIST + "/" + DB_ID_USER_API;

    /**
     * Created lazily in `onBind` and reused, so every bound client talks to the same handler and
     * shares the error fields below.
     */
    private Messenger messenger;
    /**
     * Written by both the handler and the request builders; the builders can set these without
     * throwing, and the handler then copies them into the reply.
     */
    private int error_code = ERROR_NO_ERROR;
    private String error_description = "";

    /**
     * Runs on the looper of the thread that created it in `onBind`, so requests are handled one at
     * a time and the shared error fields are not interleaved between messages.
     */
    private class IncomingHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            // Reset per message; otherwise an error from an earlier request would be reported
            // again on a later successful one.
            error_code = ERROR_NO_ERROR;
            error_description = "";
            Log.d("InterAppComService", "handleMessage");
            final int code=msg.what;
            final Bundle response=new Bundle();
            JSONObject jreply = new JSONObject();
            Log.d("InterAppComService", "handleMessage what: "+code);
            switch (code) {
                // Request 1: device list with credentials. A builder that records a soft error,
                // such as a missing `devices.json`, still returns an object, so the reply carries
                // both `devices` and a non -1 `error.code`.
                case 1:
                    try {
                        jreply.put("devices",handleRequest_API_device());
                    } catch (Exception e) {
                        String trace=Log.getStackTraceString(e);
                        Utility.L_ERROR("Error during parsing device information with error:"+e.toString()+"\n Trace:"+ trace);
                        error_description="Error during parsing device information with error:"+e.toString();
                        error_code=ERROR_PARSING_DEVICE_INFO_FAILED;
                    }
                    break;
                // Request 2: per-device communication configs, returned under the key
                // `comunications`.
                case 2:
                    try {
                        jreply.put("comunications",handleRequest_COMUNICATION_device());
                    } catch (Exception e) {
                        String trace=Log.getStackTraceString(e);
                        Utility.L_ERROR("Error during parsing comunication file with error:"+e.toString()+"\n Trace:"+ trace);
                        error_description="Error during parsing comunication file with error:"+e.toString();
                        error_code=ERROR_PARSING_COMUNICATION_INFO_FAILED;
                    }
                    break;
                // Any other `what`, including 0, returns only the error block and the echoed
                // `request_code`.
                default:
                    error_description="Unknown request code";
                    error_code=ERROR_UNKNOWN_REQUEST_CODE;
                    break;
            }

            // Appended after the switch so every reply, successful or not, carries `error` and
            // `request_code`.
            try{
                JSONObject jerr=new JSONObject();
                jerr.put("code",error_code);
                jerr.put("description",error_description);
                jreply.put("error",jerr);
                jreply.put("request_code",code);
            }
            catch (Exception e){
                Utility.L_ERROR("Failed allocating error information in response with error:"+e.toString());
            }
            final String sresponse=jreply.toString();
            response.putString("reply", sresponse);



            // The reply uses `what` 2 whatever the request code was; clients must read
            // `request_code` inside the JSON to match a reply to its request. The Bundle goes in
            // `obj`, and the JSON text sits under the key "reply".
            Message reply = Message.obtain(null, 2,response);
            try {
                // Requires the client to have set `replyTo`; a send failure is only logged, so the
                // client gets no answer in that case.
                msg.replyTo.send(reply);
            } catch (Exception e) {
                String trace=Log.getStackTraceString(e);
                Utility.L_ERROR("Inter App comunication failed to send reply: "+ sresponse + " for code:"+msg.what+" with error:" + e.toString()+"\nTrace:"+trace);
            }
        }

        /**
         * Builds a map from device key to a device object made by `createDeviceObject`. A device
         * is added only when its persistent database file exists, the API user at
         * `users/objects_list/90` is present and enabled, and its communication file yields both
         * `connect` and `global`. Otherwise it is skipped with a log line, not an error code.
         */
        public JSONObject handleRequest_API_device() throws Exception {
            final JSONObject jdevices=new JSONObject();
            final String strPathHomeDir=getFilesDir().toString();
            // The boolean result of this call is not used; only `isBrandServerDevice` decides the
            // branch.
            Utility.isManufacturerDevice();
            final boolean isServerDevice=Utility.isBrandServerDevice();
            Log.d("InterAppComService", "handleMessage isServerDevice: "+isServerDevice);
            if(isServerDevice == false){

                JSONObject src=Utility.fileToJson(strPathHomeDir+REL_PATH_CONFIGURATION_FILES+CONFIGURATION_FILE_DEVICES);
                if(src!=null) {
                    Log.d("InterAppComService", "handleMessage src is NOT null ");
                    JSONObject srcDevices = src.optJSONObject("devices");
                    // `names()` is only consulted when the object has entries, so an empty
                    // `devices` object gives an empty key array and the loop does nothing.
                    JSONArray srcKeys = srcDevices.length() > 0 ? srcDevices.names() : new JSONArray();
                    Log.d("InterAppComService", "handleMessage srcDevices count " + srcKeys.length());
                    for (int i = 0; i < srcKeys.length(); i++) {
                        String key = srcKeys.getString(i);
                        Log.d("InterAppComService", "handleMessage srcDevices key " + key);
                        JSONObject src_device = srcDevices.optJSONObject(key);
                        if (src_device != null) {
                            Log.d("InterAppComService","handleMessage src_device is NOT null");
                            JSONObject jdevice;

                            final String dev_hostname = src_device.optString("hostname", "");
                            final int dev_lookup_type = src_device.optInt("lookup_type", 0);
                            final String dev_ipaddress = src_device.optString("ipaddress", "");
                            final String dev_serial= src_device.optString("serial", "");
                            final String dev_name = src_device.optString("name", "");
                            // Per-device communication file, e.g. key "3" gives
                            // `<filesDir>/settings/conf/3/comunication.json`; it is only read
                            // later inside `createDeviceObject`.
                            final String dev_comunication =strPathHomeDir+REL_PATH_CONFIGURATION_FILES+key+"/"+CONFIGURATION_FILE_COMUNICATION;

                            JSONObject src_users=Utility.fileToJson(strPathHomeDir+REL_PATH_CONFIGURATION_FILES+key+"/"+CONFIGURATION_FILE_DB_PERSISTENT);
                            if(src_users!=null){
                                // Walks `src_users` along the slash-separated path
                                // `users/objects_list/90`; a null result means the device has no
                                // API user entry.
                                JSONObject api_user=Utility.jsonObjectFromPath(src_users,DB_PATH_USER_API);

                                if(api_user!=null) {
                                    final boolean enabled = api_user.optBoolean("enabled", false);
                                    // A disabled API user on a non-server device only skips that
                                    // device; the server branch instead reports error 5.
                                    if (enabled == true) {
                                        final String username = api_user.optString("username", "");
                                        final String pin = api_user.optString("pin", "");
                                        // Port -1 tells `createDeviceObject` to keep whatever port
                                        // the communication file already holds.
                                        jdevice=createDeviceObject(dev_name,dev_hostname,dev_lookup_type,dev_ipaddress,-1,dev_serial,username,pin,dev_comunication);
                                        if (jdevice != null) {
                                            jdevices.put(key, jdevice);
                                        }
                                    } else {
                                        Log.d("InterAppComService", "API user not enabled for device " + key);
                                    }
                                }
                                else{
                                    Log.d("InterAppComService", "API user not available for device "+key);
                                }
                            }
                            else{
                                Log.d("InterAppComService", "File not found for device "+key+" :"+strPathHomeDir+REL_PATH_CONFIGURATION_FILES+key+"/"+CONFIGURATION_FILE_DB_PERSISTENT);
                            }

                        } else {
                            Log.d("InterAppComService","handleMessage src_device is null");
                        }
                    }
                }
                else{
                    // Recorded without throwing, so the reply carries an empty `devices` object
                    // together with error 3.
                    error_code = ERROR_FILE_NOT_FOUND;
                    error_description = "File not found:"+strPathHomeDir+REL_PATH_CONFIGURATION_FILES+CONFIGURATION_FILE_DEVICES;
                    Log.d("InterAppComService",error_description);
                }

            }
            else{
                Log.d("InterAppComService","handleMessage src is null ");
                // The server device always uses the fixed key "0" for its own communication file.
                final String dev_comunication =strPathHomeDir+REL_PATH_CONFIGURATION_FILES+"0"+"/"+CONFIGURATION_FILE_COMUNICATION;
                // On the server device the API user is read from the system configuration
                final String api_user_config=Utility.executeShell("config get vision/database/"+DB_PATH_USER_API);
                // The shell output is parsed directly as a JSON object; output that is not JSON
                // throws here, and the handler reports error 1.
                final JSONObject api_user=new JSONObject(api_user_config);

                final boolean enabled = api_user.optBoolean("enabled", false);
                if (enabled == true) {
                    final String username = api_user.optString("username", "");
                    final String pin = api_user.optString("pin", "");
                    // Entry for the local device: loopback address, lookup type 0, and port 8883
                    // forced into `global.port`.
                    JSONObject jdevice=createDeviceObject("localhost","",0,"127.0.0.1",8883,"",username,pin,dev_comunication);
                    if (jdevice != null) {
                        jdevices.put("0", jdevice);
                    }
                } else {
                    error_code = ERROR_PARSING_PERSISTENT_API_USER_NOT_ENABLED;
                    error_description = "API user not enabled";
                    Log.d("InterAppComService", error_description);
                }
            }
            return jdevices;
        }
        /**
         * Returns, per device key, an object holding the device's entry from `devices.json` under
         * `device` and its `comunication.json` contents under `comunication`. Devices whose
         * communication file is missing are left out silently.
         */
        public JSONObject handleRequest_COMUNICATION_device() throws Exception {
            JSONObject jcomunications =new JSONObject();
            final String strPathHomeDir=getFilesDir().toString();
            Utility.isManufacturerDevice();
            final boolean isServerDevice=Utility.isBrandServerDevice();
            Log.d("InterAppComService", "handleMessage isServerDevice: "+isServerDevice);

            if(isServerDevice == false){

                JSONObject src=Utility.fileToJson(strPathHomeDir+REL_PATH_CONFIGURATION_FILES+CONFIGURATION_FILE_DEVICES);
                if(src!=null) {
                    Log.d("InterAppComService", "handleMessage src is NOT null ");
                    JSONObject srcDevices = src.optJSONObject("devices");
                    JSONArray srcKeys = srcDevices.length() > 0 ? srcDevices.names() : new JSONArray();
                    Log.d("InterAppComService", "handleMessage srcDevices count " + srcKeys.length());
                    for (int i = 0; i < srcKeys.length(); i++) {
                        String key = srcKeys.getString(i);
                        Log.d("InterAppComService", "handleMessage srcDevices key " + key);
                        JSONObject src_device = srcDevices.optJSONObject(key);
                        if (src_device != null) {
                            Log.d("InterAppComService","handleMessage src_device is NOT null");
                            JSONObject jcomunication =new JSONObject();
                            JSONObject src_comunication=Utility.fileToJson(strPathHomeDir+REL_PATH_CONFIGURATION_FILES+key+"/"+CONFIGURATION_FILE_COMUNICATION);
                            // `device` is put before the file check, but `jcomunication` is only
                            // stored when the file exists, so a missing file drops the whole
                            // entry.
                            jcomunication.put("device",src_device);
                            if(src_comunication!=null) {
                                jcomunication.put("comunication", src_comunication);
                                jcomunications.put(key, jcomunication);
                            }

                        } else {
                            Log.d("InterAppComService","handleMessage src_device is null");
                        }
                    }
                }
                else{
                    error_code = ERROR_FILE_NOT_FOUND;
                    error_description = "File not found:"+strPathHomeDir+REL_PATH_CONFIGURATION_FILES+CONFIGURATION_FILE_DEVICES;
                    Log.d("InterAppComService",error_description);
                }
            }
            else{
                Log.d("InterAppComService","handleMessage src is null ");
                // The server branch has no `devices.json` lookup; it reports one entry "0" whose
                // `device` holds only `ipaddress` 127.0.0.1.
                final String dev_comunication =strPathHomeDir+REL_PATH_CONFIGURATION_FILES+"0"+"/"+CONFIGURATION_FILE_COMUNICATION;
                JSONObject src_comunication=Utility.fileToJson(dev_comunication);
                JSONObject jcomunication=new JSONObject();
                if(src_comunication!=null) {
                    JSONObject jcdevice=new JSONObject();
                    jcdevice.put("ipaddress","127.0.0.1");
                    jcomunication.put("device",jcdevice);
                    jcomunication.put("comunication", src_comunication);
                    jcomunications.put("0", jcomunication);
                }
                else{
                    // On the server device a missing communication file is an error, unlike the
                    // per-device case above, where it only drops the entry.
                    error_code = ERROR_FILE_NOT_FOUND;
                    error_description = "File not found:"+dev_comunication;
                    Log.d("InterAppComService",error_description);
                }

            }
            return jcomunications;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Double-checked creation under the class lock, so repeated binds return the same binder
        // and no second handler is made.
        if (messenger == null) {
            synchronized (InterAppComService.class) {
                if (messenger == null) {
                    messenger = new Messenger(new IncomingHandler());
                }
            }
        }
        return messenger.getBinder();
    }

    /**
     * Loads the communication file and overrides parts of it with the given values, returning null
     * if the file yields no JSON, lacks `connect` or `global`, or any step throws. The returned
     * object embeds the same `connect` and `global` objects that were read and changed.
     */
    private JSONObject createDeviceObject(final String name, final String hostname, final int lookup_type, final String ipaddress, int port, final String serial, final String username, final String password,final String config_path){
        JSONObject ret=null;
        try{
            JSONObject jcomunication=Utility.fileToJson(config_path);
            if(jcomunication!=null) {


                final JSONObject jconnect = jcomunication.optJSONObject("connect");

                final JSONObject jglobal = jcomunication.optJSONObject("global");
                if(jglobal!=null && jconnect!=null) {
                    // Values of length 0 or 1 keep the file's own username; e.g. "" or "a" leave
                    // `connect.username` unchanged, while "ab" replaces it.
                    if(username.length()>1){
                        jconnect.put("username", username);
                    }
                    if(password.length()>1) {
                        jconnect.put("password", password);
                    }
                    // Only non-negative ports override; the per-device path passes -1 and keeps
                    // the file's port, while the server path passes 8883.
                    if(port>-1) {
                        jglobal.put("port", port);
                    }
                    // `host` is always cleared and logging always turned off, whatever the file
                    // said.
                    jglobal.put("host", "");
                    jglobal.put("logging", false);
                    ret = new JSONObject();
                    ret.put("hostname", hostname);
                    ret.put("lookup_type", lookup_type);
                    ret.put("ipaddress", ipaddress);
                    ret.put("serial", serial);
                    ret.put("name", name);
                    ret.put("connect", jconnect);
                    ret.put("global", jglobal);
                }
            }

        }
        catch (Exception e){
            String trace=Log.getStackTraceString(e);
            Utility.L_ERROR("Error creating device information with error:"+e.toString()+"\n Trace:"+ trace);
            // Callers test for null and then skip the device, so a failure here only leaves out
            // that one device and sets no error code.
            ret = null;
        }
        return ret;
    }


}
