/*
 * Talks to the card server: it fetches single cards, syncs ratings for a season, pushes buffered
 * ratings, uploads card thumbnails and builds thumbnail addresses. Most requests are JSON objects
 * that requestJson sends as form fields; postJson instead sends the whole JSON text in one "data"
 * field. All calls share one OkHttpClient, which is created on first use, and block until the
 * server answers. Every outcome comes back as a ServerResponse whose code is 200 on success.
 * Results that are parsed are saved through Card or CardRepository and also attached as the
 * payload.
 */
package eu.talrelor.xmastree;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.util.JsonReader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import debug.Log;
import logging.AppLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CardApi {
    /**
     * Holds one request outcome. code is the HTTP status, or 0 after an exception, a failed
     * precondition, or any non-200 reply seen by requestJson. message is the raw body on success
     * or an error text. payload is filled only by callers that parse the body.
     */
    public static class ServerResponse {
        public int code;
        public String message;
        public Object payload;

        /**
         * Always sets the generic error text, even when pushRatingBuffer uses this with 200 for an
         * empty buffer.
         */
        ServerResponse(int code) {
            this.message = "Something went wrong";
            this.code = code;
            AppLog.info("ServerResponse code " + code);
        }

        ServerResponse(int code, String message) {
            this.code = code;
            this.message = message;
            // message must not be null, since length() is called on it; bodies over 3000
            // characters have only their length logged.
            if (message.length() > 3000) {
                AppLog.info("ServerResponse() - code " + code + " message too long to print (" + message.length());
                return;
            }
            AppLog.info("ServerResponse code " + code + " message = " + message);
        }
    }

    /**
     * Reused by every request; getHttpClient sets it the first time it finds it null.
     */
    private static OkHttpClient httpClient;

    // The card server's base address: the system property cardserver.url, else the real one.
    private static String baseUrl() {
        return System.getProperty("cardserver.url", "https://cards-backend.example");
    }

    // The address at which the card server serves the image of a blob key.
    static String getServingUrl(String blobKey) {
        return baseUrl() + "/serve/" + blobKey;
    }

    // Reads the compact card list of a ratings response; entries without an id are skipped.
    private static List<Card> parseCards(JsonReader reader, int season) throws IOException {
        List<Card> cards = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            Card card = new Card();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("i".equals(name)) {
                    card.id = reader.nextLong();
                } else if ("r".equals(name)) {
                    card.rating = reader.nextInt();
                } else if ("d".equals(name)) {
                    card.downloads = reader.nextInt();
                } else if ("b".equals(name)) {
                    card.submittedImageBlobKey = reader.nextString();
                } else if ("s".equals(name)) {
                    card.servingUrl = reader.nextString();
                } else if ("l".equals(name)) {
                    card.lastModified = reader.nextLong();
                } else if ("in".equals(name)) {
                    card.inspiration = reader.nextBoolean();
                } else if ("f".equals(name)) {
                    card.featured = reader.nextBoolean();
                } else if ("il".equals(name)) {
                    card.landscape = reader.nextBoolean();
                } else {
                    // a field that this version does not know
                    reader.skipValue();
                }
            }
            if (card.id != 0) {
                card.season = season;
                cards.add(card);
            }
            // Every key was consumed by the inner loop, so the object can be closed whether or not
            // the card was kept.
            reader.endObject();
        }
        reader.endArray();
        return cards;
    }

    /**
     * Posts a getCard form to /card. On 200 it parses the body into a Card, saves it and returns
     * it as the payload. A non-200 reply or a JSON error gives a fresh response with code 0.
     */
    public static ServerResponse fetchCard(long cardId) {
        JSONObject jsonOut = new JSONObject();
        try {
            jsonOut.put("pk", "YOUR_API_KEY");
            jsonOut.put("a", "getCard");
            jsonOut.put("cardId", cardId);
            jsonOut.put("cvr", AppUtils.getAppVersionCode());
            ServerResponse result = requestJson(baseUrl() + "/card", jsonOut, 1);
            if (result.code == 200) {
                Card card = new Card(new JSONObject(result.message));
                // Only ever sets landscape to true; for a portrait card it keeps whatever the JSON
                // constructor gave it.
                if (card.width > card.height) {
                    card.landscape = true;
                }
                card.save();
                result.payload = card;
                return result;
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            MyApp.trackEvent("Error", "Exception", e.getMessage(), 1);
        }
        return new ServerResponse(0);
    }

    public static ServerResponse fetchRatingsForSeason(int season) {
        return fetchRatings(true, season);
    }

    public static ServerResponse fetchRatings(boolean withCardInfo, int season) {
        return syncRatings(true, season);
    }

    // Returns the key parameter still missing from the url, or "" if it is already there.
    private static String appendPublicKey(String baseUrl) {
        // The check matches "pk=" anywhere in the url. For example, ".../asset/get?iid=7" gets the
        // key with "&", and a url with no "?" gets it with "?".
        if (!baseUrl.contains("pk=")) {
            return baseUrl.contains("?") ? "&pk=YOUR_API_KEY" : "?pk=YOUR_API_KEY";
        } else {
            return "";
        }
    }

    /**
     * Each top-level key becomes one form field. getString turns non-string values, such as
     * numbers or a nested JSONArray, into their text.
     */
    private static RequestBody toFormBody(JSONObject jsonData) throws JSONException {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        Iterator<String> keys = jsonData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bodyBuilder.add(key, jsonData.getString(key));
        }
        return bodyBuilder.build();
    }

    public static String getThumbUrl(Asset asset, int size) {
        // Screen density is rounded to a whole number, so 2.625 becomes 3, and that is passed on
        // as dpi.
        return getThumbAssetUrl(asset, Math.round(MyApp.getAppContext().getResources().getDisplayMetrics().density), size);
    }

    public static String getThumbAssetUrl(Asset asset, int dpi, int size) {
        String url;
        if (AppUtils.isBitmapCached("thumb_" + asset.id, size, true)) {
            AppLog.debug("getThumbAssetUrl() - asset existed locally");
            url = "file://" + AssetFiles.getPath("thumb_" + asset.id, size);
        } else {
            String assetUrl = baseUrl() + "/asset/get?" + (((("iid=" + asset.id) + "&bk=" + asset.blobKey) + "&iw=" + dpi) + "&ih=" + dpi) + "&rd=redirect";
            url = assetUrl + appendPublicKey(assetUrl);
            AppLog.debug("getThumbAssetUrl() - returning url to download " + url);
        }
        return url;
    }

    /**
     * The first key always starts with "?", so baseUrl must not already carry a query. For
     * example, base plus {"a":"x","n":2} gives base?a=x&n=2, in the order keys() returns.
     */
    private static String appendQuery(String baseUrl, JSONObject jsonData) throws JSONException {
        Iterator<String> keys = jsonData.keys();
        int i = 0;
        String url = baseUrl;
        while (keys.hasNext()) {
            String key = keys.next();
            String separator = i == 0 ? "?" : "&";
            url = url + separator + key + "=" + jsonData.getString(key);
            i++;
        }
        return url;
    }

    /**
     * The whole JSON text travels as the single form field "data", not one field per key as in
     * requestJson.
     */
    public static ServerResponse postJson(String baseUrl, JSONObject jsonOut) {
        return postData(baseUrl, jsonOut.toString());
    }

    public static ServerResponse postData(String baseUrl, String dataString) {
        AppLog.info("httpOKHttpPost() - sending to " + baseUrl + ": " + dataString);
        Request request = new Request.Builder().url(baseUrl).post(new FormBody.Builder().add("data", dataString).build()).build();
        Response response;
        try {
            response = getHttpClient().newCall(request).execute();
            int code = response.code();
            ServerResponse result;
            // Unlike requestJson, this keeps the real status code, so callers can tell a server
            // reply from a connection failure, which gives 0.
            if (code != 200) {
                response.body().close();
                result = new ServerResponse(code, AppUtils.getString(R.string.something_went_wrong_internet));
                return result;
            }
            ResponseBody responseBody = response.body();
            // string() reads the full body into memory, and the body is closed right after.
            String resultContent = responseBody.string();
            responseBody.close();
            AppLog.info("httpOKHttpPost() - serverResponse " + resultContent);
            result = new ServerResponse(200, resultContent);
            return result;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return new ServerResponse(0, AppUtils.getString(R.string.something_went_wrong_internet));
        }
    }

    /**
     * Two steps: the backend first returns a target url, then the file is posted there as
     * multipart. A missing file returns 0 before any request is made. On 200 the message is the
     * raw body, which uploadCardData reads as JSON.
     */
    public static ServerResponse uploadFile(File fileToUpload) {
        AppLog.trace("httpUploadFile() called with: file = [" + fileToUpload.getAbsolutePath() + "]");
        if (!fileToUpload.exists()) {
            return new ServerResponse(0);
        }
        try {
            JSONObject jsonOut = new JSONObject();
            jsonOut.put("a", "gurl");
            // First step: the reply body to this "gurl" request is used as-is as the address for
            // the multipart post.
            ServerResponse serverResponse = postJson(baseUrl() + "/upload", jsonOut);
            if (serverResponse.code != 200) {
                return serverResponse;
            }
            String url = serverResponse.message;
            // Sends a="includeServingUrl" beside the file part. The part's media type comes from
            // AppUtils.getMimeType for the file.
            MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("a", "includeServingUrl").addFormDataPart("file", fileToUpload.getName(), RequestBody.create(MediaType.parse(AppUtils.getMimeType(fileToUpload)), fileToUpload)).build();
            Request request = new Request.Builder().url(url).post(requestBody).build();
            Response response = getHttpClient().newCall(request).execute();
            if (response == null) {
                return new ServerResponse(0, AppUtils.getString(R.string.something_went_wrong_internet));
            }
            int code = response.code();
            Log.write("CCServer", "Upload BLOB HTTP RESPONSE STATUS CODE = " + code);
            ServerResponse result;
            // Non-200 upload replies keep their status but get the localized error text as their
            // message.
            if (code != 200) {
                response.body().close();
                result = new ServerResponse(code, AppUtils.getString(R.string.something_went_wrong_internet));
                return result;
            }
            ResponseBody responseBody = response.body();
            String resultContent = responseBody.string();
            responseBody.close();
            result = new ServerResponse(200, resultContent);
            return result;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return new ServerResponse(0);
        } catch (JSONException e2) {
            FirebaseCrashlytics.getInstance().recordException(e2);
            e2.printStackTrace();
            return new ServerResponse(0);
        }
    }

    /**
     * Timeouts are 60 s to connect, 2 min to read and 60 s to write, and a failed connection is
     * retried.
     */
    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(2, TimeUnit.MINUTES).writeTimeout(60, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
        }
        return httpClient;
    }

    /**
     * httpMethod 1 posts jsonData as form fields to baseUrl, and 0 sends a GET with jsonData as
     * the query. Only these two values set a url, so callers must pass one of them. Any non-200
     * status comes back as code 0, so callers cannot see the real status.
     */
    public static ServerResponse requestJson(String baseUrl, JSONObject jsonData, int httpMethod) {
        AppLog.trace("okHttpGetString() called with: baseUrl = [%s], jsonData = [%s], method = [%s],", baseUrl, jsonData, httpMethod);
        Request.Builder requestBuilder;
        RequestBody requestBody;
        Response response;
        try {
            String url = baseUrl;
            requestBuilder = new Request.Builder().header("User-Agent", "gzip");
            if (httpMethod == 1) {
                requestBody = toFormBody(jsonData);
                requestBuilder.post(requestBody);
                requestBuilder.url(baseUrl);
            } else if (httpMethod == 0) {
                requestBuilder.get();
                url = appendQuery(baseUrl, jsonData);
                requestBuilder.url(url);
            }
            Request request = requestBuilder.build();
            response = getHttpClient().newCall(request).execute();
            int code = response.code();
            ServerResponse result;
            if (code != 200) {
                AppLog.info("okHttpGetString() - status code = " + code);
                response.body().close();
                result = new ServerResponse(0);
                return result;
            }
            ResponseBody body = response.body();
            String resultContent = body.string();
            body.close();
            StringBuilder sb = new StringBuilder();
            sb.append("okHttpGetString() - response from ").append(url).append(" = ");
            // Caps the logged body at 3000 characters: a 5000-character reply logs only its first
            // 3000.
            int i = 0;
            if (resultContent.length() < 3000) {
                i = resultContent.length();
            } else {
                i = 3000;
            }
            AppLog.info(sb.append(resultContent.substring(0, i)).toString());
            result = new ServerResponse(200, resultContent);
            return result;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            MyApp.trackEvent("Error", "Exception", e.getMessage(), 1);
            return new ServerResponse(0);
        } catch (JSONException e2) {
            FirebaseCrashlytics.getInstance().recordException(e2);
            e2.printStackTrace();
            MyApp.trackEvent("Error", "Exception", e2.getMessage(), 1);
            return new ServerResponse(0);
        }
    }

    /**
     * An empty buffer returns 200 without any request. The buffer is cleared only after a 200, so
     * entries from a failed push stay queued for the next call.
     */
    static ServerResponse pushRatingBuffer(PendingLightQueue lightBuffer) {
        AppLog.trace("pushInspirationRatingBuffer() called with: buffer = [%s],", lightBuffer);
        if (lightBuffer.isEmpty()) {
            return new ServerResponse(200);
        }
        ServerResponse result;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("pk", "YOUR_API_KEY");
            jsonData.put("a", "pushRatingBuffer");
            // toFormBody later turns this array into its JSON text inside the "buffer" form field.
            jsonData.put("buffer", lightBuffer.toJsonArray());
            result = requestJson(baseUrl() + "/card", jsonData, 1);
            if (result.code == 200) {
                lightBuffer.clear();
            }
            return result;
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            result = new ServerResponse(0);
            return result;
        }
    }

    /**
     * Sends the ids of the season's locally stored inspirational cards in skipCardInfoJson. It
     * then parses the compact reply and merges it into the local store, so repeated calls do not
     * duplicate cards.
     */
    public static ServerResponse syncRatings(boolean withCardInfo, int season) {
        AppLog.trace("updateRatings() called with: withCardInfo = [%s], season = [%s],", withCardInfo, season);
        JSONObject jsonOut = new JSONObject();
        try {
            jsonOut.put("pk", "YOUR_API_KEY");
            jsonOut.put("a", "getRatings");
            jsonOut.put("season", season);
            jsonOut.put("av", AppUtils.getAppVersionCode());
            jsonOut.put("cvr", AppUtils.getAppVersionCode());
            List<Card> cards = CardRepository.getInspirationalCards(season);
            JSONArray skipCardInfoJson = new JSONArray();
            for (Card c : cards) {
                skipCardInfoJson.put(c.id);
            }
            jsonOut.put("skipCardInfoJson", skipCardInfoJson);
            jsonOut.put("jsonSchemaVersion", 2);
            ServerResponse result = requestJson(baseUrl() + "/card", jsonOut, 1);
            if (result.code == 200) {
                List<Card> serverCards = new ArrayList<>();
                try {
                    // If parsing throws, serverCards stays empty. The sync then saves nothing but
                    // still records the season as done.
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result.message.getBytes()), "UTF-8"));
                    serverCards = parseCards(reader, season);
                    reader.close();
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                ArrayList<Card> inserts = new ArrayList<>();
                ArrayList<Card> updates = new ArrayList<>();
                long[] ids = new long[serverCards.size()];
                for (int index = 0; index < serverCards.size(); index++) {
                    ids[index] = serverCards.get(index).id;
                }
                // Loads the local rows for all returned ids in one query. indexOf below matches
                // them through Card's equals.
                List<Card> localCards = CardRepository.getCardsByIds(ids);
                for (int i = 0; i < serverCards.size(); i++) {
                    Card serverCard = serverCards.get(i);
                    int localIndex = localCards.indexOf(serverCard);
                    if (localIndex > -1) {
                        Card localCard = localCards.get(localIndex);
                        // Merging keeps the higher count on each side. For example, server rating
                        // 12 and local rating 15 keep 15. Other server fields are not copied onto
                        // cards that already exist locally.
                        localCard.rating = Math.max(serverCard.rating, localCard.rating);
                        localCard.downloads = Math.max(serverCard.downloads, localCard.downloads);
                        updates.add(localCard);
                    } else {
                        inserts.add(serverCard);
                    }
                }
                // New and existing cards are written in separate bulk calls, and an empty list
                // skips its call.
                if (inserts.size() != 0) {
                    CardRepository.addOrUpdateCardsBulk(inserts);
                }
                if (updates.size() != 0) {
                    CardRepository.addOrUpdateCardsBulk(updates);
                }
                // The payload holds only cards that were new locally, not the updated ones.
                result.payload = inserts;
                // The season is recorded only after a 200 reply.
                MyApp.getPrefs().setLastRatingsSeason(season);
            }
            return result;
        } catch (JSONException e2) {
            FirebaseCrashlytics.getInstance().recordException(e2);
            AppLog.info("updateRatings() - exception json " + e2.getMessage());
            return new ServerResponse(0);
        }
    }

    /**
     * Works on a copy, so the id override never touches the caller's card until after a successful
     * put. The thumbnail must upload first, because its blob key and serving url go into the card
     * JSON.
     */
    public static ServerResponse uploadCardData(Card card, long newCardId) {
        ServerResponse result;
        try {
            Card clonedCard = new Card(card);
            if (newCardId != 0) {
                clonedCard.id = newCardId;
            }
            // The thumbnail is sized to the window's longer side; a 1080 by 2340 window gives
            // 2340.
            int s = Math.max(MyApp.windowSize.y, MyApp.windowSize.x);
            File thumbToUpload = CardHandle.getThumbnailFile(card.id, true, s, true);
            ServerResponse httpUploadResult = uploadFile(thumbToUpload);
            // Only code 0 stops here. Another non-200 status carries error text as its message,
            // which then fails to parse as JSON below and ends in the catch with code 0.
            if (httpUploadResult.code == 0) {
                return new ServerResponse(0);
            }
            JSONObject jsonOut = new JSONObject();
            jsonOut.put("pk", "YOUR_API_KEY");
            jsonOut.put("a", "putCard");
            // cvr carries the card's own version here, while the other requests send the app
            // version code.
            jsonOut.put("cvr", card.getVersion());
            JSONObject jsonCardCopy = clonedCard.toJson();
            JSONObject blobOrigin = new JSONObject(httpUploadResult.message);
            // Each upload field is copied only when the upload reply contains it.
            if (blobOrigin.has("blobKey")) {
                jsonCardCopy.put("submittedImageBlobKey", blobOrigin.get("blobKey"));
            }
            if (blobOrigin.has("servingUrl")) {
                jsonCardCopy.put("url", blobOrigin.get("servingUrl"));
            }
            jsonOut.put("json", jsonCardCopy);
            AppLog.debug("uploadCardData() - carddata json " + card.toJson().toString());
            AppLog.debug("uploadCardData() - blobkey is " + httpUploadResult.message);
            result = requestJson(baseUrl() + "/card", jsonOut, 1);
            if (result.code == 200) {
                // The original card records the id it was submitted under, either the new id or
                // its own, and is saved. The copy is never stored.
                card.submittedId = clonedCard.id;
                card.save();
                MyApp.trackEvent("Inspirational", "Submit", "Submitted", 1);
            }
            return result;
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            MyApp.trackEvent("Error", "Exception", e.getMessage(), 1);
            e.printStackTrace();
            result = new ServerResponse(0);
            return result;
        }
    }
}
