/*
 * A network task whose processing step hands the response unchanged to handleResponse.
 */
package app.callbacks;

class PassThroughTask extends NetworkTask {

    @Override
    protected void process() {
        handleResponse(this.response);
    }
}
