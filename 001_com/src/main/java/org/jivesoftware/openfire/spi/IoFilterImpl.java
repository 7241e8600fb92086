/*
 * Sits in a MINA IoFilterChain as a transparent tracer: it alters no message, session or write
 * request, so adding or removing it changes only the log output. Its only state is the static
 * logger shared by all instances and sessions. The chain-membership callbacks receive the chain,
 * the filter's name in it and its successor, and return without touching any of them.
 */
package org.jivesoftware.openfire.spi;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle and I/O callbacks for a MINA filter chain. Every callback writes an info log
 * line, and every session or I/O event is then passed on to nextFilter.
 */
public class IoFilterImpl implements IoFilter {
    /**
     * Shared by every instance, so lines from several chains or sessions interleave in one log;
     * each event line carries its session's toString, which tells them apart.
     */
    private static final Logger Log = LoggerFactory.getLogger(IoFilterImpl.class);
    @Override
    public void init() throws Exception {
        Log.info("IoFilterImpl,init()");
    }

    @Override
    public void destroy() throws Exception {
        Log.info("IoFilterImpl,destroy()");
    }

    /**
     * Runs before the filter joins parent; nothing is forwarded here because chain-membership
     * callbacks have no downstream event to pass on.
     */
    @Override
    public void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception {
        Log.info("IoFilterImpl,onPreAdd(),parant:{},name:{},nextFilter:{}", parent, name, nextFilter);
    }

    @Override
    public void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception {
        Log.info("IoFilterImpl,onPostAdd(),parant:{},name:{},nextFilter:{}", parent, name, nextFilter);
    }

    @Override
    public void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception {
        Log.info("IoFilterImpl,onPreRemove(),parant:{},name:{},nextFilter:{}", parent, name, nextFilter);
    }

    @Override
    public void onPostRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception {
        Log.info("IoFilterImpl,onPostRemove(),parant:{},name:{},nextFilter:{}", parent, name, nextFilter);
    }

    /**
     * Forwarding keeps the event flowing: without the nextFilter call, later filters and the
     * session's handler would never see the new session.
     */
    @Override
    public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception {
        Log.info("IoFilterImpl,sessionCreated(),nextFilter:{},session:{}", nextFilter, session);
        nextFilter.sessionCreated(session);
    }

    @Override
    public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception {
        Log.info("IoFilterImpl,sessionOpened(),nextFilter:{},session:{}", nextFilter, session);
        nextFilter.sessionOpened(session);
    }

    @Override
    public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
        Log.info("IoFilterImpl,sessionClosed(),nextFilter:{},session:{}", nextFilter, session);
        nextFilter.sessionClosed(session);
    }

    /**
     * The idle status is passed on but is not included in the log line.
     */
    @Override
    public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception {
        Log.info("IoFilterImpl,sessionIdle(),nextFilter:{},session:{}", nextFilter, session);
        nextFilter.sessionIdle(session, status);
    }

    /**
     * The three placeholders match the three arguments, so SLF4J prints cause through its toString
     * inside the message rather than as a stack trace.
     */
    @Override
    public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception {
        Log.info("IoFilterImpl,exceptionCaught(),nextFilter:{},session:{},cause:{}", nextFilter, session, cause);
        nextFilter.exceptionCaught(session, cause);
    }

    /**
     * Logs each received message at info level, without its content.
     */
    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
        Log.info("IoFilterImpl,messageReceived(),nextFilter:{},session:{}", nextFilter, session);
        nextFilter.messageReceived(session, message);
    }

    @Override
    public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        Log.info("IoFilterImpl,messageSent(),nextFilter:{},session:{},writeRequest:{}", nextFilter, session, writeRequest);
        nextFilter.messageSent(session, writeRequest);
    }

    /**
     * filterClose and filterWrite travel toward the I/O side of the chain; skipping the forward
     * here would stop the close or write from reaching the socket.
     */
    @Override
    public void filterClose(NextFilter nextFilter, IoSession session) throws Exception {
        Log.info("IoFilterImpl,filterClose(),nextFilter:{},session:{}", nextFilter, session);
        nextFilter.filterClose(session);
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        Log.info("IoFilterImpl,filterWrite(),nextFilter:{},session:{},writeRequest:{}", nextFilter, session, writeRequest);
        nextFilter.filterWrite(session, writeRequest);
    }
}
