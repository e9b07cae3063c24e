// Stand-in for Fast Android Networking's JSON object listener (the library is not served by the
// registries here). Written in Java so that callers may override with nullable or non-null types.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import org.json.JSONObject;

public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
