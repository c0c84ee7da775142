/*
 * Concrete request type that only passes its URL to the base constructor.
 */
package network.http.request;

public class UrlRequest extends BaseRequest2<UrlRequest> {

    public UrlRequest(String url) {
        super(url);
    }
}
