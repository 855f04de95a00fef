// Replacement for lite-http 1.x: marker for a model whose fields Request sends as query parameters.
package com.litesuits.http.request.param;

import java.io.Serializable;

public interface HttpParam extends Serializable {
}
