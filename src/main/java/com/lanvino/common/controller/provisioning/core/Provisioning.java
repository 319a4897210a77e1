/*
 * Drives provisioning login and periodic refresh: each login or refresh builds a
 * ProvisioningRequest, and startRequest either parks it until a network event arrives or hands it
 * to a background task that runs queryServer and then handleResponse. queryServer leaves the HTTP
 * status, body and error in the request, retrying and following redirects by hand. handleResponse
 * parses the XML, runs the login-response processor and the data processors into one settings
 * transaction, and ends in finishRequestLogIn or finishRequestLogOut. mState mirrors the persisted
 * ProvisioningState setting through setState, which posts observer callbacks to the main thread.
 * Refreshes are chained: each tolerated or successful finish stores a deadline, and
 * scheduleRefresh posts refresh for that time.
 */
package com.lanvino.common.controller.provisioning.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.provisioning.core.ProvisioningError.EError;
import com.lanvino.common.controller.provisioning.core.ProvisioningError.EReason;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestState;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestType;
import com.lanvino.common.controller.provisioning.core.processors.AccountListProcessor;
import com.lanvino.common.controller.provisioning.core.processors.AppDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.BlfDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.BriaApiDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.BriaXProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CallBlockingDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CoreDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CustomSmsHeadersProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CustomWebTabsProcessor;
import com.lanvino.common.controller.provisioning.core.processors.GuiBehavioursProcessor;
import com.lanvino.common.controller.provisioning.core.processors.GuiDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.GuiViewListProcessor;
import com.lanvino.common.controller.provisioning.core.processors.IProvisioningXmlProcessor;
import com.lanvino.common.controller.provisioning.core.processors.IntercomDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.LdapDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.LoginResponseProcessor;
import com.lanvino.common.controller.provisioning.core.processors.PttProcessor;
import com.lanvino.common.controller.provisioning.core.processors.ScaDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.StarCodesProcessor;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.Settings.OwnerTransaction;
import com.lanvino.common.controller.settings.core.Settings.Transaction;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.network.NetworkInterfaceHelper;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.network.NetworkStateReceiver.ENetworkType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Handles provisioning login and refresh.
 */
public final class Provisioning implements IProvisioning {

    private static final String TAG = "Provisioning";
    /**
     * Every state-change and error callback from this class is posted through mHandler, so
     * observers are called on the main thread.
     */
    private ProvisioningObservers mObservers = new ProvisioningObservers();
    private Settings mSettings;
    /**
     * Current login state, kept in step with the ProvisioningState setting by setState; initialize
     * sets it directly only when provisioning is turned off.
     */
    private EProvisioningState mState;
    /**
     * Main-looper handler, used both for observer callbacks and for the delayed refresh.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Most recent request started; the network subscription reads it to resume a request parked in
     * WaitingNetwork, and getLastRequest returns it.
     */
    private ProvisioningRequest mRequest;
    /**
     * Pending delayed refresh, if any; scheduleRefresh and refresh remove it before posting again,
     * so at most one refresh is queued.
     */
    private Runnable mRefreshRunnable;
    private Disposable networkDisposable;

    /**
     * Processors keyed by their own class, so handleResponse and applyResponseData can fetch each
     * one by type; filled once in the constructor and reused for every request.
     */
    private Map<Class<?>, IProvisioningXmlProcessor> mProcessors = new HashMap<>();

    private Context mContext;
    private NetworkStateReceiver mNetworkStateReceiver;

    public Provisioning(Context context, final Settings settings, final NetworkStateReceiver networkStateReceiver) {
        mContext = context;
        mSettings = settings;
        mNetworkStateReceiver = networkStateReceiver;

        // Processors are registered before initialize because initialize may call refresh, which
        // starts a worker task that reads mProcessors.
        initializeProcessors();
        initialize();

        // Network events are observed on the main thread; when a network becomes available while
        // the last request is parked in WaitingNetwork, that same request object is started again.
        networkDisposable = mNetworkStateReceiver.getNetworkEventFlowable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activeNetworkEvent -> {
                    if (mRequest != null
                            && mRequest.getState() == ERequestState.WaitingNetwork
                            && activeNetworkEvent.getHasNetwork()) {
                        // startRequest checks the network type again, so if getActiveNetworkEvent
                        // still reports NONE a refresh goes back to waiting.
                        startRequest(mRequest);
                    }
                });
    }


    /**
     * Cancels a pending refresh and stops network observation; a request already running on the
     * worker thread is not stopped and can still post callbacks afterwards.
     */
    public void destroy() {
        if (mRefreshRunnable != null)
            mHandler.removeCallbacks(mRefreshRunnable);
        if (networkDisposable != null)
            networkDisposable.dispose();
    }

    private void initializeProcessors() {
        mProcessors.put(LoginResponseProcessor.class, new LoginResponseProcessor());
        mProcessors.put(CoreDataProcessor.class, new CoreDataProcessor());
        mProcessors.put(AppDataProcessor.class, new AppDataProcessor());
        mProcessors.put(AccountListProcessor.class, new AccountListProcessor());
        mProcessors.put(GuiViewListProcessor.class, new GuiViewListProcessor());
        mProcessors.put(CustomWebTabsProcessor.class, new CustomWebTabsProcessor());
        mProcessors.put(IntercomDataProcessor.class, new IntercomDataProcessor());
        mProcessors.put(BlfDataProcessor.class, new BlfDataProcessor());
        mProcessors.put(ScaDataProcessor.class, new ScaDataProcessor());
        mProcessors.put(LdapDataProcessor.class, new LdapDataProcessor());
        mProcessors.put(GuiBehavioursProcessor.class, new GuiBehavioursProcessor());
        mProcessors.put(GuiDataProcessor.class, new GuiDataProcessor());
        mProcessors.put(BriaXProcessor.class, new BriaXProcessor());
        mProcessors.put(CallBlockingDataProcessor.class, new CallBlockingDataProcessor());
        mProcessors.put(CustomSmsHeadersProcessor.class, new CustomSmsHeadersProcessor());
        mProcessors.put(StarCodesProcessor.class, new StarCodesProcessor());
        mProcessors.put(PttProcessor.class, new PttProcessor());
        mProcessors.put(BriaApiDataProcessor.class, new BriaApiDataProcessor());
    }

    /**
     * Restores provisioning state.
     */
    private void initialize() {
        // With provisioning off, the client counts as logged in and nothing is restored, refreshed
        // or scheduled.
        if (mSettings.getBool(ESetting.FeatureProvisioning)) {
            // Get provisioning status
            mState = (EProvisioningState)mSettings.getEnum(ESetting.ProvisioningState, EProvisioningState.class);
            Log.d(TAG, "initialize() - persisted state: " + mState );

            // Only a persisted LoggedIn state survives a restart; any other persisted state goes
            // through logOut, which clears the settings owner.
            if (mState == EProvisioningState.LoggedIn) {
                boolean autoLogin = mSettings.getBool(ESetting.ProvisioningAutoLogin);
                boolean loginOnce = mSettings.getBool(ESetting.FeatureProvisioningOnce);
                Log.d(TAG, "initialize() - autoLogin: " + autoLogin + " loginOnce: " + loginOnce );
                // Login-once clients stay logged in without ever refreshing.
                if (loginOnce) {
                    Log.d(TAG, "initialize() - login once is active, not doing refreshes");
                } else if (autoLogin) {
                    // ProvisioningRefreshTime is an absolute epoch-millisecond deadline written by
                    // finishRequestLogIn; a stored 0 is always in the past, so a zero refresh
                    // interval leads to a refresh at every startup.
                    if (System.currentTimeMillis() > mSettings.getLong(ESetting.ProvisioningRefreshTime)) {
                        // need to refresh now
                        Log.d(TAG, "initialize() - refresh time expired, refreshing");
                        refresh();
                    } else {
                        // all is fine already, scheduling refresh for later
                        Log.d(TAG, "initialize() - scheduling refreshing");
                        scheduleRefresh();
                    }
                } else {
                    // Logged in without auto-login, so the session ends at startup.
                    logOut();
                }
            } else {
                logOut();
            }
        } else {
            mState = EProvisioningState.LoggedIn;
        }
    }
    
    @Override
    public void logIn(final String username, final String password, final String serverUrl) {
        // Uses the stored remember-password choice and the normal (non alternate extension-number)
        // flow.
        logIn(username, password, serverUrl, mSettings.getBool(ESetting.ProvisioningRememberPassword), false);
    }

    @Override
    public void logIn(final String username, final String password, final String serverUrl, boolean storeUserData) {
        logIn(username, password, serverUrl, storeUserData, false);
    }

    /**
     * Credentials are trimmed and committed to settings before the request starts, so refresh can
     * read them back later; in the alternate extension-number flow the stored server URL is kept
     * in settings while the request itself still goes to the URL passed in.
     */
    @Override
    public void logIn(final String username, final String password, final String serverUrl, boolean storeUserData, boolean altExtNumFlow) {
        // Prepare settings transaction to store user data
        Transaction t = mSettings.startTransaction();
        // Trimming is null-safe; a null argument stays null in both settings and request.
        String trimmedUsername = username == null ? null : username.trim();
        String trimmedPassword = password == null ? null : password.trim();
        String trimmedServerUrl = serverUrl == null ? null : serverUrl.trim();
        String storedServerUrl = mSettings.getStr(ESetting.ProvisioningServerUrl);
        t.set(ESetting.ProvisioningUsername, trimmedUsername);
        t.set(ESetting.ProvisioningPassword, trimmedPassword);
        t.set(ESetting.ProvisioningRememberPassword, storeUserData);
        t.set(ESetting.ProvisioningServerUrl, altExtNumFlow ? storedServerUrl : trimmedServerUrl);
        t.commitUpdates();

        // Generate request
        ProvisioningRequest request = new ProvisioningRequest(
                ERequestType.Login,
                trimmedServerUrl,
                trimmedUsername,
                trimmedPassword,
                ProvisioningUtils.generateProvRequestXml(mContext, trimmedUsername, trimmedPassword, mSettings.getStr(ESetting.ProvisioningSPID)),
                mContext);
        // InProgress is announced to observers before the worker task is scheduled.
        setState(EProvisioningState.InProgress);
        startRequest(request);
    }
    
    @Override
    public void logOut() {
        // always set owner empty
        mHandler.removeCallbacks(mRefreshRunnable);
        // Clearing the owner detaches the per-user sub-settings; observers are notified only if
        // the state actually changes to LoggedOut.
        mSettings.setOwner(mContext, "");

        setState(EProvisioningState.LoggedOut);        
    }

    @Override
    public void triggerRefresh() {
        refresh();
    }

    @Override
    public void skipLogin() {
        // Marks the client logged in under a fixed placeholder owner without contacting the server
        // and without scheduling any refresh.
        mSettings.setOwner(mContext, "skipuser@skiplogin");
        setState(EProvisioningState.LoggedIn);
    }

    @Override
    public EProvisioningState getLoginState() {
        return mState;
    }

    @Override
    public ProvisioningRequest getLastRequest() {
        return mRequest;
    }

    @Override
    public void attachObserver(final IProvisioningObserver observer) {
        mObservers.attachObserver(observer);
    }

    @Override
    public void detachObserver(final IProvisioningObserver observer) {
        mObservers.detachObserver(observer);
    }

    private void startRequest(final ProvisioningRequest request) {
        // Recorded as the last request before the network check, so the network subscription can
        // find a parked request. Only refreshes wait for a network; a login with no network is
        // sent anyway and fails in queryServer, which then reports the NoNetwork reason.
        mRequest = request;
        if(request.getType() == ERequestType.Refresh &&
                mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType() == ENetworkType.NONE) {
            mRequest.setState(ERequestState.WaitingNetwork);
        } else {
            mRequest.setState(ERequestState.SendingRequest);
            executeProvisioningAsyncTask(request);
        }
    }

    /**
     * Runs on the worker thread; the outcome is left in the request's HTTP code, response data and
     * error for handleResponse. At most five attempts are made, and redirects use up attempts, so
     * a chain of five redirects ends with a 3xx code and a contact error.
     */
    private void queryServer(final ProvisioningRequest request) {
        Log.d(TAG, "queryServer - start");
        request.setState(ERequestState.SendingRequest);
        // Reset so the body stays empty unless a 200 response is read below.
        request.setResponseData("");

        // sslError decides the reason reported after the loop; requestDone ends the loop early on
        // 200 or a final error code.
        boolean sslError = false, requestDone = false;
        int numAttempts = 0;
        String toUrl = request.getServerUrl();
        String originalIpv6PrefValue = null;

        // With an IPv6 local address, the IPv6 preference is switched on for the query; it is a
        // JVM-wide system property, not a per-connection option.
        if (Validator.isValidIpv6Address(NetworkInterfaceHelper.getLocalIpAddress())) {
            originalIpv6PrefValue = System.getProperty("java.net.preferIPv6Addresses");
            System.setProperty("java.net.preferIPv6Addresses","true");
        }

        while (!requestDone && numAttempts < 5) {

            numAttempts++;
            Log.d(TAG, "queryServer - attempt " + numAttempts);
            CpcHttpConnection connection = null;
            try {
                Log.d(TAG, "queryServer - sending request to: " + toUrl);

                // Timeout is stored in seconds and used for both connect and read, e.g. 30 becomes
                // 30000 ms.
                int provTimeout = mSettings.getInt(ESetting.ProvisioningTimeoutSeconds) * 1000;
                Log.d(TAG, "queryServer - creating connection");
                // A fresh connection is made on every attempt, using toUrl as updated by any
                // redirect.
                connection = Factories.getHttpClientFactory().newHttpConnection(new URL(toUrl));
                Log.d(TAG, "queryServer - created connection");

                // Validation of cert:
                boolean ignoreCertErrors = mSettings.getBool(ESetting.ProvisioningIgnoreTlsCertVerify)
                        || ClientConfig.get().shouldForceSslIgnore();
                // Public key pin
                List<String> trustedSslHashes = mSettings.getList(ESetting.ProvisioningSslPublicKeys, String.class);
                boolean strictPinning = mSettings.getBool(ESetting.ProvisioningStrictSslCertPinning);
                Log.d(TAG, "queryServer - setting up cert validation");
                // Certificate checks and public-key pins are configured before any data is sent.
                connection.setCustomCpcCertValidation(ignoreCertErrors, trustedSslHashes, strictPinning);
                Log.d(TAG, "queryServer - cert validation set up ");

                // Redirects are followed manually
                connection.setInstanceFollowRedirects(false);

                // Set User-Agent header for HTTP requests
                connection.setRequestProperty("User-Agent",
                        LocalString.getBrandedString(mContext, mSettings.getStr(ESetting.HttpUserAgent)));

                // Send request to server
                if(mSettings.getInt(ESetting.ProvisioningServerType) ==  1) {
                    // Server type 1 issues a GET with the request credentials through
                    // HttpBasicUtility and continues with the connection it returns; the generated
                    // XML body is not written on this path.
                    connection = HttpBasicUtility.handleHttpAuthentication(
                            connection,
                            request.getUsername(),
                            request.getPassword(),
                            "GET",
                            provTimeout,
                            LocalString.getBrandedString(request.getContext(), mSettings.getStr(ESetting.HttpUserAgent)),
                            true, false, null);
                } else {
                    // Every other server type posts the generated XML body.
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(provTimeout);
                    connection.setReadTimeout(provTimeout);
                    // With server HTTP auth on, credentials are sent up front as a Basic header,
                    // e.g. user "a" and password "b" encode "a:b"; NO_WRAP keeps line breaks out
                    // of the header value.
                    if (mSettings.getBool(ESetting.ProvisioningServHttpAuth)) {
                        connection.setRequestProperty("Cookie", "SMCHALLENGE=YES");
                        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                                (request.getUsername() + ":" + request.getPassword()).getBytes(), Base64.NO_WRAP));
                    }
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/xml");
                    // Fixed-length streaming needs the exact byte count, taken with the same
                    // default-charset getBytes() used for writing.
                    connection.setFixedLengthStreamingMode(request.getRequestData().getBytes().length);

                    try {
                        OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                        Log.d(TAG, "queryServer - writing bytes...");
                        outputStream.write(request.getRequestData().getBytes());
                        outputStream.flush();
                        outputStream.close();
                        Log.d(TAG, "queryServer - all written...");
                    } catch (Exception e) {
                        // A failure while writing moves on to the next attempt; only here can
                        // sslError become true, and it stays true only if no later attempt gets as
                        // far as a response code.
                        sslError = e instanceof SSLException;

                        Log.e(TAG, "queryServer - error performing HTTP post request" + e);
                        // continue still runs the finally block, so the failed connection is
                        // disconnected.
                        continue;
                    }
                }

                try {
                    Log.d(TAG, "queryServer - waiting for response...");
                    // A failure reading the status also moves on to the next attempt, and is never
                    // reported as an SSL error.
                    request.setHttpResponseCode(connection.getResponseCode());
                    Log.d(TAG, "queryServer - response ready.");
                } catch (Exception e) {
                    Log.e(TAG, "queryServer - error performing HTTP post request" + e);
                    sslError = false;
                    continue;
                }

                Log.d(TAG, "queryServer - response code is " + request.getHttpResponseCode());
                // 200 ends the loop; lines are joined with newline separators and no trailing
                // newline.
                if (request.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder(4000);
                    String line;
                    Log.d(TAG, "queryServer - reading response...");
                    while ((line = reader.readLine()) != null) {
                        if (sb.length() > 0)  {
                            sb.append("\n");
                        }
                        sb.append(line);
                    }
                    reader.close();
                    Log.d(TAG, "queryServer - response read.");
                    request.setResponseData(sb.toString());
                    requestDone = true;
                } else if (request.getHttpResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE
                        && request.getHttpResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    // For 3xx the next attempt goes to the Location header; with no such header
                    // toUrl becomes null, new URL then throws, and the query ends with an
                    // HttpException error.
                    toUrl = connection.getHeaderField("Location");
                    Log.d(TAG, "queryServer - got redirect to: " + toUrl);
                    requestDone = false;
                } else if (request.getHttpResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST){
                    // 404, 408 and 503 are retried; any other 4xx or 5xx stops the loop with that
                    // code. Codes outside these ranges apart from 200, such as 204, leave
                    // requestDone false and are retried too.
                    if(  request.getHttpResponseCode() != HttpURLConnection.HTTP_NOT_FOUND &&
                            request.getHttpResponseCode() != HttpURLConnection.HTTP_CLIENT_TIMEOUT &&
                            request.getHttpResponseCode() != HttpURLConnection.HTTP_UNAVAILABLE){
                        requestDone = true;
                    }
                }
                sslError = false;
            } catch (Exception e) {
                // Any other exception, such as a malformed URL or failed connection setup, ends
                // the query at once with no further attempts.
                Log.e(TAG, "queryServer - error performing HTTP post request" + e);
                request.getError().set(EError.ErrorContactingServer, EReason.HttpException, e.toString());
                return;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        // The earlier preference value is put back only when one existed.
        if (!TextUtils.isEmpty(originalIpv6PrefValue))
            System.setProperty("java.net.preferIPv6Addresses", originalIpv6PrefValue);

        // Error reasons are picked in order: no active network, then 401 Unauthorized, then an SSL
        // write failure, then a reason-less contact error. E.g. five 503 responses on a working
        // network leave code 503 and a plain ErrorContactingServer.
        if (request.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "queryServer - unable to retrieve provisioning data, server status code = " + request.getHttpResponseCode());
            if (mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType() == ENetworkType.NONE) {
                request.getError().set(EError.ErrorContactingServer, EReason.NoNetwork, null);
            } else {
                if (request.getHttpResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    request.getError().set(EError.ErrorContactingServer, EReason.Unauthorized, null);
                } else {
                    if (sslError)
                        request.getError().set(EError.ErrorContactingServer, EReason.SslException, null);
                    else
                        request.getError().set(EError.ErrorContactingServer, null, null);
                }
            }

        } else {
            Log.d(TAG, "queryServer - received response");
        }
    }

    /**
     * Runs on the worker thread right after queryServer. Every path opens a settings transaction
     * and reaches one finish method, so the request is in a Finished state before its info is
     * logged and stored.
     */
    private void handleResponse(final ProvisioningRequest request) {
        request.setState(ERequestState.ProcessingResponse);

        // check if there was no error so far
        if (!request.getError().isError()) {
            // Parse response into XML
            try {
                // Parsing is skipped when queryServer already set an error, so a failed query
                // never reaches the processors.
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setIgnoringElementContentWhitespace(true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

                InputSource is = new InputSource(new StringReader(request.getResponseData()));
                Document doc = dBuilder.parse(is);
                doc.getDocumentElement().normalize();

                request.setResponseDoc(doc);
            } catch (Exception e) {
                Log.e(TAG, "handleResponse - exception while parsing server response xml: " + e, e);
                request.getError().set(EError.ErrorProcessingResponse, EReason.XmlParsingException, null);
            }
        }

        // Prepare transaction object
        if (request.getType() == ERequestType.Login) {
            // A login uses an owner transaction for the new username, which
            // commitUpdatesAndSetOwner later applies and switches the owner; a refresh writes to
            // the current owner's settings.
            request.setSettings(mSettings.startOwnerTransaction(mContext, request.getUsername()));
        } else {
            request.setSettings(mSettings.startTransaction());
        }
        // Credentials and URL are committed together with the provisioned data; the request URL is
        // stored here even in the alternate extension-number flow.
        request.getSettings().set(ESetting.ProvisioningUsername, request.getUsername());
        request.getSettings().set(ESetting.ProvisioningPassword, request.getPassword());
        request.getSettings().set(ESetting.ProvisioningServerUrl, request.getServerUrl());

        // Handle login response
        if (!request.getError().isError()) {
            try {
                // Runs before any data processor; a failure here counts as an XML processing error
                // and skips applyResponseData.
                mProcessors.get(LoginResponseProcessor.class).process(request);
            } catch (Exception e) {
                Log.e(TAG, "handleResponse - Error processing login response: " + e, e);
                request.getError().set(EError.ErrorProcessingResponse, EReason.XmlProcessingError, null);
            }
        }

        if (request.getHttpResponseCode() == HttpURLConnection.HTTP_OK && !request.getError().isError()) {

            // Check if response code was HTTP-OK, but the response did not contain SUCCESS code
            if (!request.isResponseSuccess()) {
                // A refresh the server rejects keeps the client logged in unless
                // ProvisioningLogoutOnRefreshFailure is set; a rejected login always logs out,
                // with the server's message as error text.
                if(request.getType() == ERequestType.Refresh &&
                        !request.getSettings().getBool(ESetting.ProvisioningLogoutOnRefreshFailure)) {
                    finishRequestLogIn(request, ERequestState.FinishedFailButNotLoggedOut);
                } else {
                    request.getError().set(EError.ErrorFromServer, null, request.getResponseMessage());
                    mHandler.post(() -> mObservers.onProvisioningError(request.getError()));
                    finishRequestLogOut(request);
                }
            } else {
                // All is good, go ahead and apply the response data
                applyResponseData(request);

                // A processor failure logs out; finishRequestLogOut does not commit the
                // transaction.
                if (request.getError().isError()) {
                    // Something went wrong
                    mHandler.post(() -> mObservers.onProvisioningError(request.getError()));
                    Log.d(TAG, "handleResponse - logging out because of improper response");
                    finishRequestLogOut(request);
                } else {
                    // everything went fine
                    // If FeatureProvisioningOnce is on, store credentials
                    if (request.getSettings().getBool(ESetting.FeatureProvisioningOnce)) {
                        // Saved so a later failed login with the same credentials can stay logged
                        // in under login-once.
                        request.getSettings().set(ESetting.StoredProvisioningUsername, request.getUsername());
                        request.getSettings().set(ESetting.StoredProvisioningPassword, request.getPassword());
                    }

                    finishRequestLogIn(request, ERequestState.FinishedSuccess);
                }
            }
        } else {
            // Do not log out if we are in the grace period.
            long loginExpiration = request.getSettings().getLong(ESetting.ProvisioningLoginExpiration);
            // Any failure (network, HTTP, parse or login response) keeps the login while the
            // stored expiration lies in the future; 0 means no grace period.
            if(loginExpiration > 0 && loginExpiration > System.currentTimeMillis()) {
                finishRequestLogIn(request, ERequestState.FinishedFailInGracePeriod);
            } else if(request.getType() == ERequestType.Refresh &&
                    !request.getSettings().getBool(ESetting.ProvisioningLogoutOnRefreshFailure)) {
                finishRequestLogIn(request, ERequestState.FinishedFailButNotLoggedOut);
            } else if (request.getSettings().getBool(ESetting.FeatureProvisioningOnce) &&
                    request.getUsername().equals(request.getSettings().getStr(ESetting.StoredProvisioningUsername)) &&
                    request.getPassword().equals(request.getSettings().getStr(ESetting.StoredProvisioningPassword))) {
                // Login-once: a failed attempt with exactly the credentials of the last successful
                // login stays logged in.
                finishRequestLogIn(request, ERequestState.FinishedFailLoginOnceSkip);
            } else {
                // Something went wrong, log out
                mHandler.post(() -> mObservers.onProvisioningError(request.getError()));
                Log.d(TAG, "handleResponse - logging out because of improper response");
                // No fallback applied, so observers get the error and the client logs out.
                finishRequestLogOut(request);
            }
        }

        // Log request debug info
        ProvisioningRequestInfo info = request.getRequestInfo();
        Log.d(TAG, info.toString(null, "Provisioning info"));
        // Only FinishedSuccess counts as success; grace-period and not-logged-out outcomes are
        // stored as the last failure.
        if (request.getState() == ERequestState.FinishedSuccess) {
            mSettings.set(ESetting.ProvisioningLastSuccessRequest, info);
        } else {
            mSettings.set(ESetting.ProvisioningLastFailRequest, info);
        }

        // Clean up stuff we needed only to handle the query
        request.cleanup();
    }


    /**
     * Finishes request that ended with LoggedIn state,
     * processes final results, notifies listeners,
     * then schedules the next refresh.
     */
    private void finishRequestLogIn(final ProvisioningRequest request, final ERequestState finalState) {
        // The state is set silently before the settings commit and then forced with a notification
        // after it, so observers react to LoggedIn only once the provisioned settings are
        // committed, even when the state was already LoggedIn.
        request.setState(finalState);
        // Store refresh time setting
        String refreshTimeValue = request.getSettings().getStr(ESetting.ProvisioningRefreshTimeValue);
        // The interval is in milliseconds, since it is added to currentTimeMillis.
        long refreshTime = ProvisioningUtils.getRefreshTimeInterval(refreshTimeValue);
        // a zero interval means refreshing only at startup
        long refreshMillis = refreshTime == 0 ? 0 : System.currentTimeMillis() + refreshTime;
        // E.g. an interval of 3,600,000 stored at time T gives T + 3,600,000, which
        // scheduleRefresh turns back into a delay of about one hour; an interval of 0 stores 0,
        // which scheduleRefresh ignores and initialize treats as already due.
        request.getSettings().set(ESetting.ProvisioningRefreshTime, refreshMillis);

        // Only a full success renews the login expiration; fallback outcomes keep the old value,
        // so failures cannot extend a grace period.
        if (finalState == ERequestState.FinishedSuccess) {
            // Store login expiration date
            long gracePeriodSec = request.getSettings().getInt(ESetting.ProvisioningLoginExpireGracePeriod);
            long loginExpiration = 0;
            if(gracePeriodSec != 0){
                // E.g. a grace period of 86400 seconds gives now + 86,400,000 ms; 0 stores 0,
                // which handleResponse treats as no grace period.
                loginExpiration = System.currentTimeMillis() + gracePeriodSec*1000;
            }
            request.getSettings().set(ESetting.ProvisioningLoginExpiration, loginExpiration);
        }

        // Callbacks for listeners - not yet
        setState(EProvisioningState.LoggedIn, false, false);

        // Commit settings
        if (request.getType() == ERequestType.Login) {
            ((OwnerTransaction) request.getSettings()).useOrigin(ESettingDataOrigin.Provisioning).commitUpdatesAndSetOwner();
        } else {
            ((Transaction) request.getSettings()).useOrigin(ESettingDataOrigin.Provisioning).commitUpdates();
        }

        // Callbacks for listeners - now observers will see the committed settings
        setState(EProvisioningState.LoggedIn, true, true);

        // Schedule next refresh
        scheduleRefresh();
    }



    private void finishRequestLogOut(final ProvisioningRequest request) {
        // The transaction opened in handleResponse is left uncommitted; logOut clears the owner
        // and cancels any refresh.
        request.setState(ERequestState.FinishedFail);
        logOut();
    }

    /**
     * Reads the deadline committed by finishRequestLogIn from mSettings; a deadline already past
     * gives a negative delay and nothing is posted, so no further refresh happens until the next
     * startup or triggerRefresh.
     */
    private void scheduleRefresh() {

        // if feature is on, refresh only once
        if (mSettings.getBool(ESetting.FeatureProvisioningOnce)) {
            Log.d(TAG, "scheduleRefresh() - login once is active, not doing refreshes");
            return;
        }

        if (mRefreshRunnable != null) {
            mHandler.removeCallbacks(mRefreshRunnable);
            mRefreshRunnable = null;
        }

        // E.g. a deadline 3,600,000 ms ahead posts refresh about an hour later; a stored 0 gives a
        // large negative value and no post.
        long timeToRefresh = mSettings.getLong(ESetting.ProvisioningRefreshTime) - System.currentTimeMillis();

        if (timeToRefresh >= 0) {
            mRefreshRunnable = () -> refresh();
            mHandler.postDelayed(mRefreshRunnable, timeToRefresh);
        }
    }

    /**
     * Runs on the main thread when posted by scheduleRefresh, otherwise on the thread calling
     * initialize or triggerRefresh.
     */
    private void refresh() {
        // if feature is on, refresh only once
        if (mSettings.getBool(ESetting.FeatureProvisioningOnce)) {
            Log.d(TAG, "refresh() - login once is active, not doing refreshes");
            return;
        }

        if (mRefreshRunnable != null) {
            mHandler.removeCallbacks(mRefreshRunnable);
            mRefreshRunnable = null;
        }

        String username = mSettings.getStr(ESetting.ProvisioningUsername);

        // Do owner check to switch correct sub-settings
        if(!mSettings.getOwner().equals(username)) {
            Log.w(TAG, "refresh - settings owner not matching provisioning username, switching owner to: " +  username);
            mSettings.setOwner(mContext, username);
        }

        String refreshUrl = mSettings.getStr(ESetting.ProvisioningRefreshUrl);
        // A refresh URL, when set, is used instead of the login server URL.
        String serverUrl = TextUtils.isEmpty(refreshUrl) ? mSettings.getStr(ESetting.ProvisioningServerUrl) : refreshUrl;
        // read again, the owner may have been switched
        username = mSettings.getStr(ESetting.ProvisioningUsername);
        String password = mSettings.getStr(ESetting.ProvisioningPassword);
        String spid = mSettings.getStr(ESetting.ProvisioningSPID);
        ProvisioningRequest request = new ProvisioningRequest(ERequestType.Refresh, serverUrl, username, password, ProvisioningUtils.generateProvRequestXml(mContext, username, password, spid), mContext);
        startRequest(request);
    }

    private void setState(EProvisioningState state) {
        // Default: notify observers, but only when the state really changes.
        setState(state, true, false);
    }

    /**
     * Persists the state and optionally posts a change callback; force notifies even when
     * unchanged, as finishRequestLogIn needs after a refresh where the state stays LoggedIn.
     */
    private void setState(EProvisioningState state, boolean notify, boolean force) {
        if (state != mState || force) {
            mState = state;
            mSettings.set(ESetting.ProvisioningState, state);
            if (notify)
                mHandler.post(() -> mObservers.onProvisioningStateChanged());
        }
    }

    private void executeProvisioningAsyncTask(final ProvisioningRequest request) {
        // queryServer and handleResponse run in sequence in one background task, so the response
        // is handled only after every attempt has finished.
        ThreadExecutors.scheduleWork(() -> {
            queryServer(request);
            handleResponse(request);
        });
    }

    /**
     * Processors write into the request's transaction in a fixed order, core and account data
     * first; feature-gated ones run only when their flag is on in the request's settings. The
     * first exception skips the remaining processors and is recorded as an XML processing error,
     * which handleResponse turns into a logout.
     */
    private void applyResponseData(final ProvisioningRequest request) {
        try {
            request.setState(ERequestState.ApplyingData);

            mProcessors.get(CoreDataProcessor.class).process(request);

            mProcessors.get(AccountListProcessor.class).process(request);

            if(request.getSettings().getBool(ESetting.FeatureLdap)) {
                mProcessors.get(LdapDataProcessor.class).process(request);
            }

            mProcessors.get(AppDataProcessor.class).process(request);
            mProcessors.get(GuiBehavioursProcessor.class).process(request);
            mProcessors.get(GuiDataProcessor.class).process(request);
            mProcessors.get(GuiViewListProcessor.class).process(request);
            mProcessors.get(CustomWebTabsProcessor.class).process(request);
            mProcessors.get(CallBlockingDataProcessor.class).process(request);
            mProcessors.get(CustomSmsHeadersProcessor.class).process(request);
            mProcessors.get(StarCodesProcessor.class).process(request);
            mProcessors.get(PttProcessor.class).process(request);
            mProcessors.get(BriaApiDataProcessor.class).process(request);

            if(request.getSettings().getBool(ESetting.FeatureX)) {
                mProcessors.get(BriaXProcessor.class).process(request);
            }
            if (request.getSettings().getBool(ESetting.FeatureIntercom)) {
                mProcessors.get(IntercomDataProcessor.class).process(request);
            }
            if (request.getSettings().getBool(ESetting.FeatureBusyLampField)) {
                mProcessors.get(BlfDataProcessor.class).process(request);
            }
            if (request.getSettings().getBool(ESetting.FeatureSharedCallAppearance)) {
                mProcessors.get(ScaDataProcessor.class).process(request);
            }
        } catch (Exception e) {
            Log.e(TAG, "applyResponseData - Error processing response: " + e, e);
            request.getError().set(EError.ErrorProcessingResponse, EReason.XmlProcessingError, null);
        }
    }
}
