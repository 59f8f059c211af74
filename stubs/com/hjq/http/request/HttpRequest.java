// Stand-in for EasyHttp's request base (com.hjq.http.request): address, parameters, and delivery of
// the result on the main thread while the owner's lifecycle is not destroyed.
package com.hjq.http.request;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.listener.OnHttpListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressWarnings("unchecked")
public abstract class HttpRequest<R extends HttpRequest<?>> {

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final LifecycleOwner lifecycleOwner;
    private String server;
    private IRequestApi requestApi;

    HttpRequest(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public R server(String server) {
        this.server = server;
        return (R) this;
    }

    public R api(String api) {
        return api(new PathApi(api));
    }

    public R api(IRequestApi api) {
        this.requestApi = api;
        return (R) this;
    }

    IRequestApi getRequestApi() {
        return requestApi;
    }

    String getUrl() {
        return (server != null ? server : EasyConfig.getInstance().getServer()) + requestApi.getApi();
    }

    /**
     * The fields of an IRequestApi object other than its path, as a form (or multipart, when one
     * of them is a File).
     */
    RequestBody apiFieldsBody() {
        FormBody.Builder form = new FormBody.Builder();
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        boolean hasFile = false;
        boolean hasField = false;
        if (requestApi instanceof PathApi) {
            return RequestBody.create(new byte[0], null);
        }
        // Each non-static field with a value is sent under its Java field name as its
        // String.valueOf text; EasyHttp's HttpIgnore and HttpRename annotations have no effect
        // here.
        for (Field field : requestApi.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(requestApi);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null) {
                continue;
            }
            hasField = true;
            if (value instanceof File) {
                hasFile = true;
                File file = (File) value;
                multipart.addFormDataPart(field.getName(), file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")));
            } else {
                form.add(field.getName(), String.valueOf(value));
                multipart.addFormDataPart(field.getName(), String.valueOf(value));
            }
        }
        if (hasFile) {
            return multipart.build();
        }
        return hasField ? form.build() : RequestBody.create(new byte[0], null);
    }

    abstract Request createRequest();

    /**
     * A callback is dropped if the owner is destroyed by the time it runs, but the HTTP call
     * itself goes on, whereas EasyHttp cancels an owner's requests once its lifecycle is
     * destroyed.
     */
    void post(Runnable runnable) {
        MAIN.post(() -> {
            if (lifecycleOwner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                runnable.run();
            }
        });
    }

    public void request(OnHttpListener<?> listener) {
        OnHttpListener<Object> callback = (OnHttpListener<Object>) listener;
        Type type = resultType(listener.getClass());
        post(() -> callback.onHttpStart(requestApi));
        Call call = EasyConfig.getInstance().getClient().newCall(createRequest());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Throwable error = EasyConfig.getInstance().getHandler().requestFail(e);
                post(() -> {
                    callback.onHttpFail(error);
                    callback.onHttpEnd(requestApi);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    Object result = EasyConfig.getInstance().getHandler().requestSuccess(r, type);
                    post(() -> {
                        callback.onHttpSuccess(result);
                        callback.onHttpEnd(requestApi);
                    });
                } catch (Exception e) {
                    Throwable error = EasyConfig.getInstance().getHandler().requestFail(e);
                    post(() -> {
                        callback.onHttpFail(error);
                        callback.onHttpEnd(requestApi);
                    });
                }
            }
        });
    }

    /**
     * The T of the listener's OnHttpListener&lt;T&gt; (or OnUpdateListener&lt;T&gt;), read from its class.
     */
    private static Type resultType(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType) {
                    return ((ParameterizedType) t).getActualTypeArguments()[0];
                }
            }
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType) {
                return ((ParameterizedType) sup).getActualTypeArguments()[0];
            }
        }
        return String.class;
    }

    /**
     * A request given by its path only: it has no parameters of its own.
     */
    private static final class PathApi implements IRequestApi {
        private final String api;

        PathApi(String api) {
            this.api = api;
        }

        @Override
        public String getApi() {
            return api;
        }
    }
}
