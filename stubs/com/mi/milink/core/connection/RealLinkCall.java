/* Stand-in for the core library's call: writes its frame, waits for the answer, the timeout or a cancel. */
package com.mi.milink.core.connection;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkCallback;
import com.mi.milink.core.Request;
import com.mi.milink.core.Response;
import com.mi.milink.core.exception.CoreException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * execute puts its queue into waitingCalls under the seqId before writing and removes it
 * afterwards. If no answer arrives within builder.timeout milliseconds, it throws. enqueue runs
 * execute on the dispatcher's pool.
 */
public class RealLinkCall implements LinkCall {
    public final Request request;
    private final CoreLinkClient client;
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    public RealLinkCall(CoreLinkClient client, Request request, boolean encrypt) {
        this.client = client;
        this.request = request;
    }

    @Override
    public Response execute() throws CoreException {
        client.waitingCalls.put(request.seqId, answers);
        try {
            client.writeFrame(request.seqId, request.data);
            Object answer = answers.poll(client.builder.timeout, TimeUnit.MILLISECONDS);
            if (answer instanceof Response) {
                return (Response) answer;
            }
            throw answer == null ? new CoreException("timeout") : (CoreException) answer;
        } catch (InterruptedException e) {
            throw new CoreException("interrupted");
        } finally {
            client.waitingCalls.remove(request.seqId, answers);
        }
    }

    @Override
    public void enqueue(final LinkCallback callback) {
        client.dispatcher().getInternalExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(RealLinkCall.this, execute());
                } catch (CoreException e) {
                    callback.onFailure(RealLinkCall.this, e);
                }
            }
        });
    }

    @Override
    public void cancel() {
        answers.offer(new CoreException("canceled"));
    }
}
