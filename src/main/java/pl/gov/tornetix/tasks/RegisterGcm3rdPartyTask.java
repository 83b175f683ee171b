/*
 * Sends the device's GCM registration id, with the API language and push-enabled setting from
 * Settings, to the server through GCMServerUtilities and parses the returned JSON into a Response
 * of RegisterGcmResponse. The id is captured in onPreExecute and read by doInBackgroundSafe. When
 * it is null or empty, a 200 response with null fields is stored and the server is not contacted.
 */
package pl.gov.tornetix.tasks;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import pl.gov.tornetix.Settings;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.gcm.GCMServerUtilities;
import pl.gov.tornetix.model.RegisterGcmResponse;
import pl.gov.tornetix.model.Response;

public class RegisterGcm3rdPartyTask extends AbstractApiTask<RegisterGcmResponse> {
    public static final String TAG = "RegisterGcm3rdPartyTask";

    private String registrationId;

    public RegisterGcm3rdPartyTask() {
        super();
    }

    /**
     * context is an inherited field. The no-argument constructor leaves it unset, yet onPreExecute
     * passes it to GCMRegistrar.
     */
    public RegisterGcm3rdPartyTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.registrationId = GCMRegistrar.getRegistrationId(context);
    }

    @Override
    protected void doInBackgroundSafe() throws Throwable {
        if (registrationId == null || registrationId.length() <= 0) {
            response = new Response<RegisterGcmResponse>(HttpURLConnection.HTTP_OK, null, null, null);
            return;
        }
        // The anonymous TypeToken subclass keeps the full generic type for Gson; a plain class
        // literal would lose the type argument.
        Type responseType = new TypeToken<Response<RegisterGcmResponse>>() {
        }.getType();
        Settings settings = TheApplication.getApplication().getSettings();
        String language = settings.getLanguageForAPI();
        boolean isPush = settings.isPushEnabled();

        String json = GCMServerUtilities.register(context, registrationId, language, isPush);

        response = TheApplication.getGson().fromJson(json, responseType);
    }
}
