/*
 * Wraps a remote assist service behind static request methods that return immediately and report
 * later. Each request method draws a fresh id from IdGenerator and builds an HTTP call: a GET with
 * a query string and a JSON reply, a POST of a protobuf message with a protobuf reply, or a form
 * post that carries JSON. It then enqueues the call on the shared OkHttpClient and, except for
 * submitGameList, returns that id to the caller. OkHttp's callback turns the outcome into an
 * ApiResult subclass holding a ResultCode, the server's code and message, and any payload, and
 * dispatchResult posts it to the caller's ResultCallback on the main looper. The static deviceId
 * and token fields are read at build time, so setDeviceId must run before requests that should
 * carry a real device id.
 */
package com.garretix.corassist.App;

import okhttp3.FormBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import com.garretix.corassist.config.ApiUrls;
import com.garretix.corassist.common.AppConstants;
import com.garretix.corassist.common.AppConstants.CardResponse;
import com.garretix.corassist.common.AppConstants.LoginResponse;
import com.garretix.corassist.common.AppConstants.ResultCode;
import com.garretix.corassist.common.AppConstants.StatusResponse;
import com.garretix.corassist.model.ApiModels.AssistDetailRequest;
import com.garretix.corassist.model.ApiModels.AssistDetailResponse;
import com.garretix.corassist.model.ApiModels.AssistInfo;
import com.garretix.corassist.model.ApiModels.AssistListResponse;
import com.garretix.corassist.model.ApiModels.AssistQueryItem;
import com.garretix.corassist.model.ApiModels.AssistQueryRequest;
import com.garretix.corassist.model.ApiModels.AssistQueryResponse;
import com.garretix.corassist.model.ApiModels.AssistSummaryRequest;
import com.garretix.corassist.model.ApiModels.AssistSummaryResponse;
import com.garretix.corassist.model.ApiModels.CardDetailResponse;
import com.garretix.corassist.model.ApiModels.CardRequest;
import com.garretix.corassist.model.ApiModels.CreateAssistRequest;
import com.garretix.corassist.model.ApiModels.CreateAssistResponse;
import com.garretix.corassist.model.ApiModels.CreatedAssistInfo;
import com.garretix.corassist.model.ApiModels.UploadInfo;
import com.garretix.corassist.model.ApiModels.UploadRequest;
import com.garretix.corassist.model.ApiModels.UploadResponse;
import com.garretix.corassist.util.IdGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members, so the HTTP client, main-thread handler, device id and token are
 * shared by every caller in the process.
 */
public class CloudAssistClient
{
    /**
     * Bound to the main looper so that results posted through it run on the UI thread. It is not
     * final so that ensureHandler and dispatchResult can rebuild it if it is ever null.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Content type for every protobuf POST body built below; the raw serialized message bytes go
     * out unchanged.
     */
    private static final MediaType octetStreamType = MediaType.parse("application/octet-stream");

    /**
     * Base result passed to ResultCallback. status says whether the transport and parsing worked,
     * while code and message carry the server's own verdict. Subclasses add the payload of one
     * request type.
     */
    public static class ApiResult {
        /**
         * Package-private, so only code in this package creates results. Callers outside it only
         * read them.
         */
        ApiResult()
        {
        }

        /**
         * Used for local failures where no server verdict was parsed, so it resets code to 0 and
         * message to an empty string. It returns ApiResult, so in a chain the subclass setter must
         * come first, as in setAssists(...).setStatusDetail(...).
         */
        ApiResult setStatus(ResultCode status) {
            this.status = status;
            this.code = 0;
            this.message = "";
            return this;
        }

        /**
         * Records the server's code and message next to the transport status. Protobuf replies
         * pass their embedded result here, so a reply that parsed cleanly can still carry a
         * nonzero code.
         */
        ApiResult setStatusDetail(ResultCode status, int code, String message) {
            this.status = status;
            this.code = code;
            this.message = message;
            return this;
        }

        /**
         * Both checks are needed. For example, status Result_OK with server code 3 returns false,
         * and Result_NetworkError with code 0 also returns false.
         */
        public boolean isSuccess() {
            return this.status == ResultCode.Result_OK && this.code == 0;
        }

        public ResultCode status;
        public int code;
        public String message;
    }

    /**
     * Always invoked on the main thread through dispatchResult. requestId is the value the request
     * method returned, so a caller with several requests in flight can match each result to its
     * call.
     */
    public interface ResultCallback {
        void onResult(int requestId, ApiResult result);
    }

    /**
     * Creates the handler only when the field is null. Looper.getMainLooper works from any thread,
     * so this can be called before the UI starts.
     */
    public static void ensureHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    // 在主线程回调结果
    private static void dispatchResult(final ResultCallback callback, final int requestId, final ApiResult result) {
        // With a null callback the result is dropped silently, but the HTTP request has already
        // run and any server-side effect stands.
        if (callback == null) {
            return;
        }

        // Same guard as ensureHandler, so dispatch still works if the static field was cleared.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        // Posting moves the callback from OkHttp's worker thread to the main thread. Results reach
        // the callback in the order the responses finish, not the order the requests were made.
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onResult(requestId, result);
            }
        });
    }

    /**
     * Sends a GET with appType and the current deviceId, parses the JSON reply into LoginResponse,
     * and reports its id as the value of a LongResult. For example, appType 2 and deviceId "d1"
     * produce the query "?appType=2&deviceId=d1".
     */
    public static int login(int appType, final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        final String argString = String.format("?appType=%d&deviceId=%s", appType, deviceId);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("http://api.assist.example/cr/login" + argString);
        Request request = requestBuilder.build();

        // enqueue runs the call on OkHttp's dispatcher threads. Neither callback below runs on the
        // caller's thread.
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    // The HTTP status code is not checked on this path. An error page body is read
                    // and handed to Gson like any other reply, and an IOException while reading
                    // the body counts as a network error.
                    body = response.body().string();

                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new LongResult().setStatus(status));
                    return;
                }

                Gson gson = new Gson();
                LoginResponse responseObject;
                try {
                    // Any exception Gson throws for malformed JSON is caught here and reported as
                    // Result_PackageError.
                    responseObject = gson.fromJson(body, LoginResponse.class);
                }
                catch (Exception ex)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new LongResult().setStatus(status));
                    return;
                }
                // Gson returns null for an empty body, so an empty reply is also treated as a
                // package error rather than a login.
                if (responseObject == null) {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new LongResult().setStatus(status));
                }
                else {
                    // The JSON reply carries no verdict that is checked here. Any object Gson can
                    // build counts as success, with code 0, an empty message, and the value taken
                    // from getId().
                    dispatchResult(callback, requestId, new CloudAssistClient.LongResult().setValue(responseObject.getId()).setStatusDetail(ResultCode.Result_OK, 0, ""));
                }
            }


            public void onFailure(Call call, IOException e) {
                // UnknownHostException separates a failed name lookup (Result_DNSError) from other
                // I/O failures such as timeouts or refused connections (Result_NetworkError).
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new LongResult().setStatus(status));
            }

        });

        // Returns before any response arrives. The same id comes back later in onResult.
        return requestId;
    }

    // 加载协助列表
    public static class AssistListResult extends ApiResult
    {
        public ArrayList<AssistInfo> assists;

        public AssistListResult setAssists(ArrayList<AssistInfo> assists) {
            this.assists = assists;
            return this;
        }
    }

    /**
     * Sends a GET to the assist list URL with no body or device id and parses the protobuf
     * AssistListResponse from the raw reply bytes.
     */
    static int loadAssistList(final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.assistListUrl());
        Request request = requestBuilder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                byte[] body;
                try
                {
                    body = response.body().bytes();
                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new AssistListResult().setStatus(status));
                    return;
                }

                try
                {
                    // parseFrom throws InvalidProtocolBufferException on malformed bytes, which
                    // the catch below reports as Result_PackageError.
                    AssistListResponse responseObject = AssistListResponse.parseFrom(body);
                    // Copies the repeated field into a mutable ArrayList. A reply with no entries
                    // yields an empty list, not null.
                    ArrayList<AssistInfo> assists = new ArrayList<AssistInfo>();

                    int count = responseObject.getAssistsCount();
                    for (int i = 0; i < count; i++) {
                        assists.add(responseObject.getAssists(i));
                    }

                    // The status is Result_OK because transport and parsing worked, but code and
                    // message come from the reply's embedded result. isSuccess is therefore false
                    // whenever the server reports a nonzero code, even though the list is still
                    // attached.
                    dispatchResult(callback, requestId, new AssistListResult().setAssists(assists).setStatusDetail(ResultCode.Result_OK, responseObject.getResult().getCode(), responseObject.getResult().getMessage()));
                }
                catch (InvalidProtocolBufferException e)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new AssistListResult().setStatus(status));
                }
            }


            @Override
            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new AssistListResult().setStatus(status));
            }

        });

        return requestId;
    }


    // 获取协助
    public static class AssistDataResult extends ApiResult
    {
        public int kind;
        public int total;
        public ArrayList<AssistQueryItem> items;

        public AssistDataResult setAssistData(int kind, int total, ArrayList<AssistQueryItem> items) {
            this.kind = kind;
            this.items = items;
            this.total = total;
            return this;
        }
    }

    /**
     * Serializes an AssistQueryRequest with deviceId and gameId and POSTs it as an octet stream.
     * Generated protobuf setters throw NullPointerException on null, so a null gameId fails here,
     * before any request is sent.
     */
    static int fetchGameAssist(String gameId, final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        AssistQueryRequest.Builder requestBuilder = AssistQueryRequest.newBuilder();
        requestBuilder.setDeviceId(deviceId);
        requestBuilder.setGameId(gameId);
        byte[] requestData = requestBuilder.build().toByteArray();

        // Wraps the serialized bytes directly. The body is sent exactly as toByteArray produced
        // it.
        RequestBody body = RequestBody.create(octetStreamType, requestData);
        Request.Builder base = new Request.Builder();
        base.url(ApiUrls.assistQueryUrl()).post(body);
        Request request = base.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                byte[] body;
                try
                {
                    body = response.body().bytes();
                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new AssistDataResult().setStatus(status));
                    return;
                }

                try
                {
                    AssistQueryResponse responseObject = AssistQueryResponse.parseFrom(body);
                    int kind = responseObject.getKind();
                    int total = responseObject.getTotal();

                    // Items are copied one by one into a new list. A reply with zero items gives
                    // an empty list and whatever total the server sent.
                    ArrayList<AssistQueryItem> items = new ArrayList<AssistQueryItem>();
                    int count = responseObject.getItemsCount();
                    for (int i = 0; i < count; i++) {
                        items.add(responseObject.getItems(i));
                    }

                    // The server's code and message are carried as they are, so a caller must
                    // check isSuccess before trusting kind, total or items.
                    dispatchResult(callback, requestId, new AssistDataResult().setAssistData(kind, total, items).setStatusDetail(ResultCode.Result_OK, responseObject.getResult().getCode(), responseObject.getResult().getMessage()));
                }
                catch (InvalidProtocolBufferException e)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new AssistDataResult().setStatus(status));
                }
            }


            @Override
            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new AssistDataResult().setStatus(status));
            }

        });

        return requestId;
    }

    // 查询协助卡片
    public static class CardInfoResult extends ApiResult
    {
        public CardResponse cardInfo;

        public CardInfoResult setCardInfo(CardResponse cardInfo) {
            this.cardInfo = cardInfo;
            return this;
        }
    }

    /**
     * Sends a GET with deviceId and parses the JSON reply into CardResponse. Unlike the set and
     * disable calls, it checks no code in the reply, so any object Gson can build counts as
     * success.
     */
    public static int getRequestCard(final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        final String argString = String.format("?deviceId=%s", deviceId);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("http://api.assist.example/cr/get_request_card" + argString);
        Request request = requestBuilder.build();

        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();

                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new CardInfoResult().setStatus(status));
                    return;
                }

                Gson gson = new Gson();
                CardResponse responseObject;
                try
                {
                    // A parse error is caught here. A null result from an empty body is handled by
                    // the check that follows.
                    responseObject = gson.fromJson(body, CardResponse.class);
                }
                catch (Exception ex)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new CardInfoResult().setStatus(status));
                    return;
                }
                if (responseObject == null) {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new CardInfoResult().setStatus(status));
                }
                else {
                    // Success carries the parsed object with code 0 and an empty message. Any
                    // verdict inside CardResponse is left for the caller to read.
                    dispatchResult(callback, requestId, new CloudAssistClient.CardInfoResult().setCardInfo(responseObject).setStatusDetail(ResultCode.Result_OK, 0, ""));
                }
            }


            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new CardInfoResult().setStatus(status));
            }

        });

        return requestId;
    }

    // 关闭协助卡片
    public static int disableRequestCard(final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        // "%d" with 0 always yields "enable=0". Only deviceId varies between calls.
        final String argString = String.format("?enable=%d&deviceId=%s", 0, deviceId);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("http://api.assist.example/cr/set_request_card" + argString);
        Request request = requestBuilder.build();

        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();

                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new ApiResult().setStatus(status));
                    return;
                }

                Gson gson = new Gson();
                StatusResponse responseObject;
                try
                {
                    responseObject = gson.fromJson(body, StatusResponse.class);
                }
                catch (Exception ex)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new ApiResult().setStatus(status));
                    return;
                }
                // A null reply and a reply with a nonzero code both map to Result_PackageError
                // with code 0. The server's refusal and its message are not passed on, so the
                // caller cannot tell a refusal from a malformed reply.
                if (responseObject == null || responseObject.getCode() != 0) {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new ApiResult().setStatus(status));
                }
                else {
                    // Success is reported only when the reply parsed and its code was exactly 0.
                    dispatchResult(callback, requestId, new ApiResult().setStatusDetail(ResultCode.Result_OK, 0, ""));
                }
            }


            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new LongResult().setStatus(status));
            }

        });

        return requestId;
    }

    /**
     * Uses the same endpoint as disableRequestCard but sends cardName instead of enable. The reply
     * is checked the same way: a null object or a nonzero code becomes Result_PackageError.
     */
    static public int setRequestCard(String cardName, final ResultCallback callback)
    {
        final int requestId = IdGenerator.nextId();

        // 卡片名称编码后再拼入查询参数
        String encodedName;
        try {
            // String.valueOf turns a null name into the text "null", which is then sent.
            // URLEncoder uses form encoding, so "My Card" becomes "My+Card" and "a&b" becomes
            // "a%26b", which stops a name from splitting the query.
            encodedName = URLEncoder.encode(String.valueOf(cardName), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this fallback, which uses
            // the raw unencoded name, is not expected to run.
            encodedName = String.valueOf(cardName);
        }
        final String argString = String.format("?cardName=%s&deviceId=%s", encodedName, deviceId);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("http://api.assist.example/cr/set_request_card" + argString);
        Request request = requestBuilder.build();

        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();

                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new ApiResult().setStatus(status));
                    return;
                }

                Gson gson = new Gson();
                StatusResponse responseObject;
                try
                {
                    responseObject = gson.fromJson(body, StatusResponse.class);
                }
                catch (Exception ex)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new ApiResult().setStatus(status));
                    return;
                }
                // A server refusal is reported with the same status and empty message as a
                // malformed reply.
                if (responseObject == null || responseObject.getCode() != 0) {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new ApiResult().setStatus(status));
                }
                else {
                    dispatchResult(callback, requestId, new ApiResult().setStatusDetail(ResultCode.Result_OK, 0, ""));
                }
            }


            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new LongResult().setStatus(status));
            }

        });

        return requestId;
    }

    // 创建协助
    public static class CreateAssistResult extends ApiResult
    {
        public ArrayList<CreatedAssistInfo> assists;

        public CreateAssistResult setAssists(ArrayList<CreatedAssistInfo> assists) {
            this.assists = assists;
            return this;
        }
    }

    /**
     * POSTs a CreateAssistRequest with deviceId and token. This is the first method that sends the
     * static token, which starts as an empty string.
     */
    static int createAssist(final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        CreateAssistRequest.Builder requestBuilder = CreateAssistRequest.newBuilder();
        requestBuilder.setDeviceId(deviceId);
        requestBuilder.setToken(token);

        byte[] requestData = requestBuilder.build().toByteArray();

        RequestBody body = RequestBody.create(octetStreamType, requestData);
        Request.Builder base = new Request.Builder();
        base.url(ApiUrls.createAssistUrl()).post(body);
        Request request = base.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                response.code();

                byte[] body;
                try
                {
                    body = response.body().bytes();
                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new CreateAssistResult().setStatus(status));

                    // Logs the read failure and the HTTP status code. The callback has already
                    // been posted, so the log line may appear before or after the caller handles
                    // the result.
                    Log.i(AppConstants.LOG_TAG, "CreateAssist Fail" + e.toString() + " " + String.valueOf(response.code()));
                    return;
                }

                try
                {
                    CreateAssistResponse responseObject = CreateAssistResponse.parseFrom(body);
                    ArrayList<CreatedAssistInfo> assists = new ArrayList<CreatedAssistInfo>();

                    // Copies each created entry in reply order. Zero entries give an empty list.
                    int count = responseObject.getAssistsCount();
                    for (int i = 0; i < count; i++) {
                        assists.add(responseObject.getAssists(i));
                    }

                    // The server's code and message ride along with the list, so the caller checks
                    // isSuccess before using the entries.
                    dispatchResult(callback, requestId, new CreateAssistResult().setAssists(assists).setStatusDetail(ResultCode.Result_OK, responseObject.getResult().getCode(), responseObject.getResult().getMessage()));
                }
                catch (InvalidProtocolBufferException e)
                {
                    // Logs the parse failure with the HTTP status. A non-200 reply whose body is
                    // not a valid message ends up here.
                    Log.i(AppConstants.LOG_TAG, "CreateAssist Fail" + e.toString() + " " + String.valueOf(response.code()));
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new CreateAssistResult().setStatus(status));
                }
            }


            @Override
            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                // Logs every transport failure, including a DNS failure, before dispatching.
                Log.i(AppConstants.LOG_TAG, "CreateAssist Fail" + e.toString());
                dispatchResult(callback, requestId, new CreateAssistResult().setStatus(status));
            }

        });

        return requestId;
    }

    // 查看协助详细信息
    public static class StringValueResult extends ApiResult
    {
        public String text;

        public StringValueResult setText(String text)
        {
            this.text = text;
            return this;
        }
    }

    /**
     * POSTs an AssistDetailRequest with deviceId, token and assistId. assistId is final because
     * the callback echoes it back as the result text.
     */
    static int fetchAssistDetail(final String assistId, final ResultCallback callback)
    {
        final int requestId = IdGenerator.nextId();

        AssistDetailRequest.Builder requestBuilder = AssistDetailRequest.newBuilder();
        requestBuilder.setDeviceId(deviceId);
        requestBuilder.setToken(token);
        requestBuilder.setAssistId(assistId);
        byte[] requestData = requestBuilder.build().toByteArray();

        RequestBody body = RequestBody.create(octetStreamType, requestData);
        Request.Builder base = new Request.Builder();
        base.url(ApiUrls.assistDetailUrl()).post(body);
        Request request = base.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                byte[] body;
                try
                {
                    body = response.body().bytes();
                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new CloudAssistClient.StringValueResult().setStatus(status));
                    return;
                }

                try
                {
                    AssistDetailResponse responseObject = AssistDetailResponse.parseFrom(body);

                    // Only code and message are taken from the parsed reply. text is the assistId
                    // the caller passed in, not data from the response.
                    dispatchResult(callback, requestId, new CloudAssistClient.StringValueResult().setText(assistId).setStatusDetail(ResultCode.Result_OK, responseObject.getResult().getCode(), responseObject.getResult().getMessage()));
                }
                catch (InvalidProtocolBufferException e)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    // Network and parse failures leave text null, so only a parsed reply tells the
                    // caller which assist the result belongs to.
                    dispatchResult(callback, requestId, new CloudAssistClient.StringValueResult().setStatus(status));
                }
            }


            @Override
            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new CloudAssistClient.StringValueResult().setStatus(status));
            }

        });

        return requestId;
    }

    /**
     * Same shape as StringValueResult; fetchAssistSummary uses it.
     */
    public static class StringResult extends ApiResult
    {
        public String text;

        public StringResult setText(String text)
        {
            this.text = text;
            return this;
        }
    }

    /**
     * POSTs an AssistSummaryRequest with deviceId, token and assistId, and reports the server's
     * verdict with assistId echoed back as text.
     */
    static int fetchAssistSummary(final String assistId, final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        AssistSummaryRequest.Builder requestBuilder = AssistSummaryRequest.newBuilder();
        requestBuilder.setDeviceId(deviceId);
        requestBuilder.setToken(token);
        requestBuilder.setAssistId(assistId);
        byte[] requestData = requestBuilder.build().toByteArray();

        RequestBody body = RequestBody.create(octetStreamType, requestData);
        Request.Builder base = new Request.Builder();
        base.url(ApiUrls.assistSummaryUrl()).post(body);
        Request request = base.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                byte[] body;
                try
                {
                    body = response.body().bytes();
                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new StringResult().setStatus(status));
                    return;
                }

                try
                {
                    AssistSummaryResponse responseObject = AssistSummaryResponse.parseFrom(body);

                    // The parsed reply contributes only its result code and message. text is set
                    // from the assistId argument.
                    dispatchResult(callback, requestId, new StringResult().setText(assistId).setStatusDetail(ResultCode.Result_OK, responseObject.getResult().getCode(), responseObject.getResult().getMessage()));
                }
                catch (InvalidProtocolBufferException e)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new StringResult().setStatus(status));
                }
            }


            @Override
            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new StringResult().setStatus(status));
            }

        });

        return requestId;
    }

    // 查询卡片详情
    public static class IdResult extends ApiResult
    {
        public String text;

        public IdResult setText(String text)
        {
            this.text = text;
            return this;
        }
    }

    /**
     * POSTs a CardRequest with deviceId, token and cardId, and reports the server's verdict with
     * cardId echoed back.
     */
    static int fetchCardDetail(final String cardId, final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        CardRequest.Builder requestBuilder = CardRequest.newBuilder();
        requestBuilder.setDeviceId(deviceId);
        requestBuilder.setToken(token);
        requestBuilder.setCardId(cardId);
        byte[] requestData = requestBuilder.build().toByteArray();

        RequestBody body = RequestBody.create(octetStreamType, requestData);
        Request.Builder base = new Request.Builder();
        base.url(ApiUrls.cardDetailUrl()).post(body);
        Request request = base.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                byte[] body;
                try
                {
                    body = response.body().bytes();
                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new CloudAssistClient.IdResult().setStatus(status));
                    return;
                }

                try
                {
                    CardDetailResponse responseObject = CardDetailResponse.parseFrom(body);

                    // Only the embedded result code and message are read from CardDetailResponse.
                    dispatchResult(callback, requestId, new CloudAssistClient.IdResult().setText(cardId).setStatusDetail(ResultCode.Result_OK, responseObject.getResult().getCode(), responseObject.getResult().getMessage()));
                }
                catch (InvalidProtocolBufferException e)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    // A parse failure still attaches cardId, while the network failure paths leave
                    // text null.
                    dispatchResult(callback, requestId, new CloudAssistClient.IdResult().setText(cardId).setStatus(status));
                }
            }


            @Override
            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new CloudAssistClient.IdResult().setStatus(status));
            }

        });

        return requestId;
    }

    // 上传数据
    public static class TextFlagResult extends ApiResult {
        public String text;
        public boolean flag;

        public TextFlagResult setTextAndFlag(String text, boolean flag) {
            this.text = text;
            this.flag = flag;
            return this;
        }
    }

    /**
     * POSTs an UploadRequest with deviceId, token, dataId, optional content and uploadInfo. A null
     * uploadInfo makes the generated setter throw NullPointerException before any request is made.
     */
    static int uploadAssistData(String dataId, byte[] content, UploadInfo uploadInfo, final ResultCallback callback) {
        final int requestId = IdGenerator.nextId();

        UploadRequest.Builder requestBuilder = UploadRequest.newBuilder();
        requestBuilder.setDeviceId(deviceId);
        requestBuilder.setToken(token);
        requestBuilder.setDataId(dataId);
        // With null content the field is left unset and the request carries only identifiers and
        // uploadInfo.
        if (content != null) {
            // copyFrom copies the array, so the caller may reuse or change content as soon as this
            // method returns.
            requestBuilder.setContent(ByteString.copyFrom(content));
        }
        requestBuilder.setUploadInfo(uploadInfo);

        byte[] requestData = requestBuilder.build().toByteArray();

        RequestBody body = RequestBody.create(octetStreamType, requestData);
        Request.Builder base = new Request.Builder();
        base.url(ApiUrls.uploadUrl()).post(body);
        Request request = base.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                byte[] body;
                try
                {
                    body = response.body().bytes();

                } catch (IOException e) {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new TextFlagResult().setStatus(status));
                    return;
                }

                try
                {
                    UploadResponse responseObject = UploadResponse.parseFrom(body);
                    String text = responseObject.getText();
                    // The flag defaults to true when the reply omits end_data. For example, a
                    // reply without the field gives true, and a reply with end_data set to false
                    // gives false.
                    boolean isEndData = true;
                    if (responseObject.hasEndData()) {
                        isEndData = responseObject.getEndData();
                    }

                    // The text and flag are delivered together with the server's code and message,
                    // so isSuccess decides whether they mean anything.
                    dispatchResult(callback, requestId, new TextFlagResult().setTextAndFlag(text, isEndData).setStatusDetail(ResultCode.Result_OK, responseObject.getResult().getCode(), responseObject.getResult().getMessage()));
                }
                catch (InvalidProtocolBufferException e)
                {
                    ResultCode status = ResultCode.Result_PackageError;
                    dispatchResult(callback, requestId, new TextFlagResult().setStatus(status));
                }
            }


            @Override
            public void onFailure(Call call, IOException e) {
                ResultCode status = e instanceof UnknownHostException ? ResultCode.Result_DNSError : ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new TextFlagResult().setStatus(status));
            }

        });

        return requestId;
    }

    // 上传游戏列表
    private static class GameListBody {
        @SerializedName("device_id")
        public String deviceId;

        @SerializedName("game_list")
        public String[] gameList;
    }

    /**
     * Adds no fields. Only status is set on submit results.
     */
    public static class SubmitResult extends ApiResult {
    }

    /**
     * Takes effect for requests built after the call. Requests already built keep the id that was
     * copied into their URL or message.
     */
    public static void setDeviceId(String deviceId) {
        CloudAssistClient.deviceId = deviceId;
    }

    /**
     * Returns void, so the request id is generated but reaches the caller only inside onResult.
     */
    public static void submitGameList(String[] gameList, final ResultCallback callback) {
        MediaType.parse("text/plain");

        final int requestId = IdGenerator.nextId();

        GameListBody requestBody = new GameListBody();
        requestBody.deviceId = deviceId;
        requestBody.gameList = gameList;

        Gson gson = new Gson();
        // Builds the JSON text from the snapshot of deviceId and the array taken above.
        String bodyText = gson.toJson(requestBody, GameListBody.class);

        // The JSON text goes out as the value of a single form field named "key", encoded as
        // application/x-www-form-urlencoded.
        FormBody requestBuilder = new FormBody.Builder().add("key", bodyText).build();

        Request.Builder request = new Request.Builder();
        request.url(ApiUrls.gameListUrl()).post(requestBuilder);

        httpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Closing first frees the connection because the body is never read. The status
                // code is still available from the response line after closing.
                response.close();
                // Only response.code() equal to 200 counts as success. The body is not read, and
                // any other value is reported as Result_NetworkError, never as a package error.
                if (response.code() == 200)
                {
                    ResultCode status = ResultCode.Result_OK;
                    dispatchResult(callback, requestId, new SubmitResult().setStatus(status));
                }
                else {
                    ResultCode status = ResultCode.Result_NetworkError;
                    dispatchResult(callback, requestId, new SubmitResult().setStatus(status));
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Every transport failure, including a failed name lookup, is reported as
                // Result_NetworkError. This method never uses Result_DNSError.
                ResultCode status = ResultCode.Result_NetworkError;
                dispatchResult(callback, requestId, new SubmitResult().setStatus(status));
            }
        });
    }

    /**
     * login uses this to deliver the server-issued id. Other paths that build it leave value at 0
     * and set only status.
     */
    public static class LongResult extends ApiResult {
        public long value;

        public LongResult setValue(long value) {
            this.value = value;
            return this;
        }
    }

    /**
     * One client is shared by all requests, so they share its connection pool and dispatcher
     * threads. Reads time out after 15 seconds, and the other timeouts keep OkHttp's defaults.
     */
    private static OkHttpClient httpClient = new OkHttpClient().newBuilder().readTimeout(15L, TimeUnit.SECONDS).build();

    private static String cachedText = "";
    /**
     * Starts empty, so requests sent before setDeviceId carry an empty device id.
     */
    private static String deviceId = "";
    private static String cachedSecret = "";
    /**
     * Starts empty and is copied into every protobuf request that carries a token when that
     * request is built.
     */
    private static String token = "";
}
