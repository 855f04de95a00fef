/*
 * Empty class that does not extend BaseParams, so it has no timestamp, app key or token.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class TaskQueryParams {

}
