package app.brilador.network;

import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The refresh requests. Each url is complete: the slb urls already carry cv, app_alias and key.
 */
public interface DomainService {
    @GET
    Call<String> getCosDomains(@Url HttpUrl url);

    @GET
    Call<String> getSlbDomains(@Url HttpUrl url);
}
