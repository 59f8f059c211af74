// Stand-in for EasyHttp's GetRequest (com.hjq.http.request); the api object's fields become the query.
package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class GetRequest extends HttpRequest<GetRequest> {

    public GetRequest(LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
    }

    @Override
    Request createRequest() {
        HttpUrl.Builder url = HttpUrl.get(getUrl()).newBuilder();
        RequestBody fields = apiFieldsBody();
        if (fields instanceof FormBody) {
            FormBody form = (FormBody) fields;
            for (int i = 0; i < form.size(); i++) {
                url.addQueryParameter(form.name(i), form.value(i));
            }
        }
        return new Request.Builder().url(url.build()).get().build();
    }
}
