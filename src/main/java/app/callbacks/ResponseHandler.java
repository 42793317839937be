/*
 * The base for callbacks that receive a finished HTTP response object.
 */
package app.callbacks;

abstract class ResponseHandler  {
    Runnable cancelAction = null;

    abstract void onResponse(HttpResponse response);
}
