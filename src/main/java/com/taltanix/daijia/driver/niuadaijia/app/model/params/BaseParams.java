/*
 * Base for every signed request-parameter class here: it supplies a timestamp and an app key and
 * computes a SHA-1 signature over the subclass's field values. Subclass constructors assign their
 * own fields and then call setToken with the result of getToken or getTokenNull, so the token
 * matches the values held. The two signing methods differ only in whether null and empty values
 * take part.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

import com.taltanix.daijia.driver.niuadaijia.app.utils.Sha1;
import com.litesuits.android.log.Log;
import com.litesuits.http.request.param.HttpParam;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BaseParams implements HttpParam {
    protected String token;
    /**
     * Set when the object is built, before any subclass constructor body runs, so it is already
     * present when the signature is computed.
     */
    public String timestamp = String.valueOf(System.currentTimeMillis());
    public String appKey = "YOUR_APP_KEY";
    private static final long serialVersionUID = 7601132857487501825L;

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Signs the values of the subclass's declared fields together with the timestamp,
     * app key and app secret: the values are sorted and hashed with SHA-1.
     */
    public String getToken() {
        // getDeclaredFields returns only the concrete subclass's own fields, not those of
        // BaseParams, which is why timestamp and appKey are appended by hand below.
        Field[] fields = this.getClass().getDeclaredFields();
        List<String> params = new LinkedList<String>();
        for (Field field : fields) {

            if (!field.getName().equals("token") && !field.getName().equals("serialVersionUID")) {
                Log.d(BaseParams.class.getName(), field.getName());
                try {
                    Object object = field.get(this);
                    // A null value becomes the text null and a number its decimal form, so a null
                    // field still changes the signature.
                    String s = "" + object;
                    params.add(s);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        params.add(timestamp);
        params.add(appKey);
        params.add("YOUR_APP_SECRET");
        // Sorting makes the signature independent of field order, but the sort is by text, so
        // values 12 and 9 sort as 12 then 9. The list's toString gives the bracketed,
        // comma-separated text that is hashed.
        Collections.sort(params);
        return new Sha1().getDigestOfString(params.toString().getBytes());
    }

    /**
     * Same as {@link #getToken()}, but leaves out null and empty field values.
     */
    public String getTokenNull() {
        Field[] fields = this.getClass().getDeclaredFields();
        List<String> params = new LinkedList<String>();
        for (Field field : fields) {

            if (!field.getName().equals("token") && !field.getName().equals("serialVersionUID")) {
                Log.d(BaseParams.class.getName(), field.getName());
                try {
                    // A value is kept only if it is non-null and not equal to the empty string;
                    // non-string values never equal it, so only null and empty strings are
                    // dropped.
                    if (null != field.get(this)) {
                        if (!field.get(this).equals("")) {
                            Object object = field.get(this);
                            String s = "" + object;
                            params.add(s);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        params.add(timestamp);
        params.add(appKey);
        params.add("YOUR_APP_SECRET");
        Collections.sort(params);
        return new Sha1().getDigestOfString(params.toString().getBytes());
    }
}
