/*
 * An OkHttp interceptor that signs GET and POST requests with HMAC-SHA1. signRequest makes sure
 * the URL has sign_from=android, then joins five newline-separated fields: the package name, the
 * Base64 MD5 of the body, the method, a millisecond timestamp and the query string. It signs that
 * string with the configured secret key and adds Authorization and Client-TimeStamp headers. Any
 * missing input or failed step returns the request unchanged, so it is sent unsigned rather than
 * failing. intercept passes the result on down the chain.
 */
package app.sign;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * 对GET/POST请求，根据请求URL参数和请求体，计算签名，并把签名信息放到请求头中
 */
public class SignInterceptor implements Interceptor {
    public final AppInfo appInfo;

    public SignInterceptor(Context context) {
        this.appInfo = new AppInfo(context);
    }

    /**
     * Only OutOfMemoryError is caught here. Signing then gives up and the original request goes to
     * chain.proceed unsigned, while other errors propagate.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        try {
            return chain.proceed(this.signRequest(originalRequest));
        } catch (OutOfMemoryError error) {
            IKLog.e("IKSecureSignInterceptor", String.format("签名过程出现OutOfMemoryError, 取消本次签名, request=%s, error=%s", originalRequest, error), new Object[0]);
            return chain.proceed(originalRequest);
        }
    }

    public final Request signRequest(Request request) {
        String uri;
        String method = request.method();
        String requestMethod = method.toUpperCase();
        // The method is upper-cased first, so "get" also matches; PUT, DELETE and other methods
        // pass through unsigned.
        if (!"GET".equals(requestMethod) && !"POST".equals(requestMethod)) {
            return request;
        }
        String packageName = this.appInfo.packageName;
        String accessKey = AtomManager.instance.config.accessKey;
        String secretKey = AtomManager.instance.config.secretKey;
        if (TextUtils.isEmpty((CharSequence)packageName) || TextUtils.isEmpty((CharSequence)accessKey) || TextUtils.isEmpty((CharSequence)secretKey)) {
            return request;
        }
        // An existing sign_from is kept as it is, and one is added only when absent; the resulting
        // URL is both the one signed and the one sent.
        HttpUrl signFromRequestHeaders = request.url().queryParameter("sign_from") == null ? request.url().newBuilder().addQueryParameter("sign_from", "android").build() : request.url();
        String signFrom = signFromRequestHeaders.queryParameter("sign_from");
        // A request already carrying a different value, for example sign_from=ios, is left
        // unsigned.
        if (signFrom == null ? true : !signFrom.equals("android")) {
            return request;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        String url = signFromRequestHeaders.toString();
        try {
            // getQuery gives the encoded text after '?' without the '?'. Because the URL carries
            // sign_from, it is not empty on this path unless parsing fails.
            URL myUrl = new URL(url);
            uri = myUrl.getQuery();
            if (uri == null) {
                uri = "";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            uri = "";
        }
        byte[] bodyBytes = new byte[]{};
        try {
            RequestBody requestBody = request.body();
            if (requestBody != null) {
                // The whole body is copied into memory to be hashed, which is where a large body
                // can cause the OutOfMemoryError that intercept handles.
                Buffer bufferedSink = new Buffer();
                requestBody.writeTo(bufferedSink);
                bodyBytes = bufferedSink.readByteArray();
            }
        }
        catch (IOException e) {
            IKLog.e("IKSecureSignInterceptor", String.format("获取bodyBytes时出现IOException, 取消本次签名, request=%s, e=%s", request, e), new Object[0]);
            return request;
        }
        if (TextUtils.isEmpty((CharSequence)packageName) || TextUtils.isEmpty((CharSequence)requestMethod) || TextUtils.isEmpty((CharSequence)timestamp) || TextUtils.isEmpty((CharSequence)uri) || TextUtils.isEmpty((CharSequence)secretKey)) {
            return request;
        }
        String signedString = "";
        // With no body the middle field is empty, so a GET signs
        // "package\n\nGET\ntimestamp\nquery".
        if (bodyBytes.length > 0) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(bodyBytes);
                bodyBytes = messageDigest.digest();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Flag 0 is Base64.DEFAULT, which adds line breaks, hence the regex that strips
            // whitespace; a 16-byte MD5 encodes to 24 characters.
            signedString = Base64.encodeToString((byte[])bodyBytes, (int)0);
            signedString = signedString.replaceAll("[\\s*	\n\r]", "");
        }
        String stringToSign = packageName + "\n" + signedString + "\n" + requestMethod.toUpperCase() + "\n" + timestamp + "\n" + uri;
        // String.getBytes uses the platform default charset, UTF-8 on Android, for both the key
        // and the string to sign.
        byte[] privateKeyBytes = secretKey.getBytes();
        try {
            SecretKeySpec signKey = new SecretKeySpec(privateKeyBytes, "HmacSHA1");
            Mac hmacSha1 = Mac.getInstance("HmacSHA1");
            hmacSha1.init(signKey);
            // The 20-byte HMAC encodes to 28 Base64 characters, which become the signature part of
            // the Authorization value.
            byte[] rawHmac = hmacSha1.doFinal(stringToSign.getBytes());
            signedString = Base64.encodeToString((byte[])rawHmac, (int)0);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            signedString = "";
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
            signedString = "";
        }
        if (!TextUtils.isEmpty((CharSequence)signedString)) {
            signedString = signedString.replaceAll("[\\s*	\n\r]", "");
        }
        if (TextUtils.isEmpty((CharSequence)signedString)) {
            return request;
        }
        Request.Builder builder = request.newBuilder();
        // The URL is replaced so that the sign_from parameter added above is actually sent and
        // matches the signed query.
        builder.url(signFromRequestHeaders);
        // header() replaces any existing value, so an Authorization header already on the request
        // is overwritten.
        builder.header("Authorization", "InkeV1 " + accessKey + ":" + signedString);
        builder.header("Client-TimeStamp", timestamp);
        return builder.build();
    }
}
