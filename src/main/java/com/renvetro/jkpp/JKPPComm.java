/*
 * Carries byte messages over an accessory's input and output streams with a stop-and-wait
 * protocol: each DATA frame must be answered by an ACK holding the next expected 7-bit sequence
 * number before the next message goes out. A listener thread waits for an accessory and hands it
 * to onConnect. onConnect starts a sender thread that numbers, sends and resends queued messages.
 * It also starts a reader thread that checks sequence numbers, acknowledges frames and passes ACKs
 * back to the sender through a queue. Fatal errors end in requestDisconnect, which closes both
 * streams and, while started, listens again; delegate callbacks run one at a time on a single
 * executor thread.
 */
package com.renvetro.jkpp;

import com.renvetro.jkpptools.AppLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JKPPComm {
    private static final String C_VERSION = "1.0.0";
    private static final String TAG = JKPPComm.class.getSimpleName();
    /**
     * Wraps an exception thrown by an application delegate callback; SyncDelegate uses it to tell
     * a handler failure from a transport failure, so a failing error handler is not reported to
     * itself again.
     */
    public static class JKPPEventHandlerException extends Exception {
        /**
         * SerialVersion
         */
        private static final long serialVersionUID = 1L;

        public JKPPEventHandlerException(final Throwable cause) {
            super(cause);
        }
    };
    /**
     * Holds one value behind synchronized get and set, so a delegate set on one thread is seen by
     * the reader, sender and executor threads.
     */
    private static class SyncVar<T> {
        private T _value = null;
        public SyncVar(){}
        public SyncVar(T value){
            _value = value;
        }
        public synchronized void set(T value){
            _value = value;
        }
        public synchronized T get(){
            return _value;
        }
    };
    /**
     * Logs at debug level under _tag, which setName may change at any time, so later lines carry
     * the new name.
     */
    private void __trace(final String msg){
        AppLog.d(_tag, msg);
    };
    private void __trace(final String msg, final Exception exception){
        AppLog.d(_tag, msg, exception);
    };

    /**
     * Same object as JKPPComm.this; inner classes pass it as the sender argument of delegate
     * callbacks.
     */
    private final JKPPComm _outer = this;
    /**
     * No-op delegate installed at construction and by removeDelegate, so callbacks never need a
     * null check.
     */
    private static final IJKPPCommDelegate EMPTY_DELEGATE = new IJKPPCommDelegate(){
        public void accessoryDidConnect(final JKPPComm sender, final Map<String, Object> accessoryProps){}
        public void accessoryDidDisconnect(final JKPPComm sender, final Map<String, Object> accessoryProps){}
        public void didReceiveMessage(final JKPPComm sender, final byte[] message){}
        public void didFailWithErrorType(final JKPPComm sender, final TransportErrorType errorType, final Exception exception){}
    };
    /**
     * True between start() and stop(); while true, requestDisconnect and restart resume listening
     * after a link drops.
     */
    private boolean _bStart = false;
    private final ConnectionListener _connectionListener = new ConnectionListener();
    private final AccessoryStreamReceiver _accessoryStreamReceiver = new AccessoryStreamReceiver();
    private final AccessoryStreamSender _accessoryStreamSender = new AccessoryStreamSender();
    private final SendRetryController _sendRetryController = new SendRetryController();
    private final SyncDelegate _delegate = new SyncDelegate(EMPTY_DELEGATE);
    /**
     * The connected accessory, or null; isConnected() is just this field being non-null, and all
     * access to it is inside synchronized methods.
     */
    private IAccessory _accessory = null;
    /**
     * Two-byte command ids whose DATA frames are accepted as new even when they repeat the
     * previous sequence number; an empty list means plain sequence checking.
     */
    private List<Integer> _ignoreSeqCheckCmds = new ArrayList<Integer>();
    private String _name = "";
    private String _tag = TAG;
    public JKPPComm(final IAccessoryListener accListener) {
        _connectionListener.setAccesoryListener(accListener);
    }
    /**
     * Example: setName("left") gives the tag "JKPPComm(left)", while null or "" gives plain
     * "JKPPComm". Threads take the name when they start, so only threads started later carry it.
     */
    public void setName(String name)
    {
        _name = name;
        _tag = TAG;
        if(_name != null && _name.length() > 0){
            _tag += String.format("(%s)", _name);
        }
    }
    public String getName(){
        return _name;
    }
    /**
     * Starts the listener only when nothing is connected and no listener thread runs. If the
     * listener's init() fails, _bStart stays true, so calling start() again does nothing until
     * stop() has run.
     */
    public synchronized void start(){
        if(!_bStart){
            _bStart = true;
            if (!isConnected()){
                if(_connectionListener == null || !_connectionListener.isAlive()){
                    _accessory = null;
                    _connectionListener.start();
                }
            }
        }
    }
    /**
     * Cancels a pending listen and closes the streams without any disconnect callback. If the
     * close makes the reader's read fail, its finally calls requestDisconnect, which finds
     * _accessory null and so only stops the sender thread.
     */
    public synchronized void stop(){
        if(_bStart){
            _bStart = false;
            _connectionListener.stop();
            final IAccessory acc = _accessory;
            _accessory = null;
            if(acc != null){
                try{acc.getOutputStream().close();}catch(final Exception e){}
                try{acc.getInputStream().close();}catch(final Exception e){}
            }
        }
    }

    /**
     * Drops the link like requestDisconnect but posts no accessoryDidDisconnect; the sender thread
     * is stopped even when nothing is connected, and listening resumes only if an accessory was
     * connected and start() is in effect.
     */
    public synchronized void restart() {
        _sendRetryController.stop();

        final IAccessory acc = _accessory;
        if(acc != null){
            _accessory = null;
            try{acc.getInputStream().close();}catch(final Exception e){}
            try{acc.getOutputStream().close();}catch(final Exception e){}
            if(_bStart){
                _connectionListener.start();
            }
        }
    }

    public String getVersion(){
        return C_VERSION;
    }

    public synchronized Map<String, Object> getAccessoryProperties(){
        return (_accessory == null) ? null : _accessory.getProperties();
    }

    public synchronized boolean isConnected(){
        return _accessory != null;
    }

    /**
     * Number of messages still waiting in the send queue; the one being sent or retried has
     * already been taken from the queue and is not counted.
     */
    public int getCount(){
        return _sendRetryController.getSendRequestCount();
    }

    /**
     * A null delegate installs the no-op delegate instead. Events already posted to the executor
     * keep the delegate they captured.
     */
    public void setDeleage(final IJKPPCommDelegate delegate){
        if(delegate == null){
            removeDelegate();
        }else{
            _delegate.set(delegate);
        }
    }
    public void removeDelegate(){
        _delegate.set(EMPTY_DELEGATE);
    }
    /**
     * Returns false when no accessory is connected; true means only that the array was queued, by
     * reference, for the sender thread, and a later delivery failure arrives as
     * didFailWithErrorType with TypeTx. A null array makes LinkedBlockingQueue.add throw
     * NullPointerException.
     */
    public boolean sendMessage(final byte[] data){
        __trace("sendMessage()");
        boolean result = false;
        if(!isConnected()){
            result = false;
        }else{
            _sendRetryController.enqueueSendRequest(data);
            result = true;
        }
        return result;
    }
    /**
     * Removes messages not yet taken by the sender thread; a frame already being retried goes on
     * until it is ACKed or runs out of tries.
     */
    public void cancel(){
        __trace("cancel()");
        _sendRetryController.clearSendQueue();
    }
    /**
     * Does no work and always returns true.
     */
    public boolean openSessionForAccessory(){
        __trace("openSessionForAccessory()");
        return true;
    }
    /**
     * Does nothing when not connected; otherwise the disconnect callback is posted and, if
     * started, listening resumes.
     */
    public void closeSession(){
        __trace("closeSession()");
        if(isConnected()){
            requestDisconnect();
        }
    }

    /**
     * _accessory is set first so isConnected() is already true when the delegate hears of the
     * connection. Setting the receiver stream starts a fresh reader thread, so the sender is
     * switched first: the first ACK goes out on the new link.
     */
    private synchronized void onConnect(final IAccessory acc){
        _accessory = acc;
        // start() resets _lastReceivedAckSeq to -1, so the first ACK on the new link is not
        // compared against one from the old link.
        _sendRetryController.start();
        _accessoryStreamSender.setStream(acc.getOutputStream());
        _accessoryStreamReceiver.setStream(acc.getInputStream());
        _delegate.accessoryDidConnect(this, acc.getProperties());
    }

    /**
     * Called from the public API, from the sender thread after its retries run out, and from the
     * reader thread on a bad sequence and when it ends. Only the first call for a link finds
     * _accessory set, so accessoryDidDisconnect is posted once per link; later calls only run the
     * sender's stop(), which then finds no thread.
     */
    private synchronized void requestDisconnect(){
        _sendRetryController.stop();
        final IAccessory acc = _accessory;
        if(acc != null){
            _accessory = null;
            try{acc.getInputStream().close();}catch(final Exception e){}
            try{acc.getOutputStream().close();}catch(final Exception e){}
            _delegate.accessoryDidDisconnect(this, acc.getProperties());
            if(_bStart){
                // The new listener thread joins the old reader before calling onConnect.
                _connectionListener.start();
            }
        }
    }

    /**
     * Bit 0x1 means the listener thread is alive, 0x2 the reader, 0x4 the sender; for example, a
     * connected link with no pending listen gives 0x6, and waiting for an accessory gives 0x1.
     */
    public int threadCondition(){
        int rv = 0;
        if(_connectionListener.isAlive()){
            rv |= 0x0001;
        }
        if(_accessoryStreamReceiver.isAlive()){
            rv |= 0x0002;
        }
        if(_sendRetryController.isAlive()){
            rv |= 0x0004;
        }
        return rv;
    }
    /**
     * Arrays.asList keeps the caller's array as the backing store; null or empty switches the
     * check off. Ids are compared as boxed ints built from the first two payload bytes.
     */
    public void setIgnoreSeqCheckCmds(Integer[] cmdList){
        if(cmdList != null && cmdList.length > 0){
            _ignoreSeqCheckCmds = Arrays.asList(cmdList);
        }else{
            _ignoreSeqCheckCmds = new ArrayList<Integer>();
        }
    }

    /**
     * Runs the sender thread with one message in flight at a time, each sent as a DATA frame and
     * resent until an ACK arrives or C_RETRY tries have timed out.
     */
    private class SendRetryController{
        private final LinkedBlockingQueue<byte[]> _queSendData = new LinkedBlockingQueue<byte[]>();
        private final LinkedBlockingQueue<JKPPFrame> _queAck = new LinkedBlockingQueue<JKPPFrame>();
        /**
         * Exit marker compared by identity, so an empty message from a caller is still sent as a
         * frame.
         */
        private final byte[] C_EXIT = new byte[0];
        /**
         * Cancel marker put in the ACK queue by reset(); it ends the ACK wait without moving the
         * sequence number, and a copy left over after exit is cleared before the next frame's
         * first try.
         */
        private final JKPPFrame C_SENDCANCEL = new JKPPFrame();
        /**
         * With 5 tries of 750 ms each, a frame fails after roughly 3.75 s without an ACK.
         */
        private static final int C_ACKTIMEOUT = 750; // milliseconds
        private static final int C_RETRY = 5; // times
        private Thread _thread = null;
        /**
         * Sequence number of the last ACK queued; -1 until one arrives, and set back to -1 by
         * start().
         */
        private int _lastReceivedAckSeq = -1;
        private Runnable _threadFunc;
        public SendRetryController(){
            _threadFunc = new Runnable(){
                public void run(){
                    __trace(getClass().getName()+" in");
                    // Starts at 0 each time a sender thread starts, that is, on each new link.
                    int seq = 0;
                    try{
                        l0:while(true){
                            // Blocks until a message or C_EXIT is queued.
                            final byte[] buf = _queSendData.take();
                            if(buf == C_EXIT){
                                break l0;
                            }
                            final JKPPFrame frame = new JKPPFrame();
                            frame.frameType = JKPPFrame.JKPP_FRAME_TYPE_DATA;
                            frame.windowCount = 1;
                            frame.payloadData = buf;
                            frame.payloadSize = buf.length;
                            // seq stays in 0..127 because it comes from an ACK masked with 0x7F,
                            // so the byte cast keeps its value.
                            frame.sequenceNumber = (byte)(seq);
                            frame.crc = 0;
                            // Stale ACKs from before this frame are discarded. A late ACK of an
                            // earlier try still ends the wait, since its repeat is dropped as a
                            // duplicate.
                            _queAck.clear();
                            // Each try resends the same frame object with the same sequence
                            // number.
                            for(int i = 0; i < C_RETRY; i++){
                                _outer._accessoryStreamSender.sendFrame(frame);
                                final long tmBegin = System.currentTimeMillis();
                                final JKPPFrame ack = _queAck.poll(C_ACKTIMEOUT, TimeUnit.MILLISECONDS);
                                final long tmEnd = System.currentTimeMillis();
                                // Cancelled by reset(): move on to the next queued item, which
                                // after stop() is C_EXIT.
                                if(ack == C_SENDCANCEL){
                                    continue l0;
                                }else if(ack != null){
                                    // The ACK carries the next expected number, not the one sent:
                                    // sending seq 5 and getting an ACK with 6 makes the next frame
                                    // use 6. The mask keeps the value in 0..127 even if the byte
                                    // is negative.
                                    seq = (ack.sequenceNumber & (0x80-1)); // send next seq.
                                    continue l0;
                                }else{
                                    __trace(String.format("Ack timeout %d[ms]", (tmEnd-tmBegin)));
                                }
                            }
                            __trace("Ack timeout Retry Count Over");
                            // All tries timed out: report TypeTx, drop pending messages and
                            // disconnect. requestDisconnect's stop() skips the join on this same
                            // thread and queues C_EXIT, which the next take() returns to end the
                            // loop.
                            _delegate.didFailWithErrorType(_outer, IJKPPCommDelegate.TransportErrorType.TypeTx, null);
                            _queAck.clear(); // nobody used.
                            _queSendData.clear(); // drop send queue.
                            requestDisconnect();
                        }
                    }catch(final InterruptedException exception){
                        // nop
                    }
                    __trace(getClass().getName()+" out");
                }
            };
        }
        /**
         * Creates a new daemon thread only if none is running.
         */
        synchronized void start(){
            if(_thread == null || !_thread.isAlive()){
                _lastReceivedAckSeq = -1;
                _thread = new Thread(_threadFunc);
                _thread.setName(getClass().getName()+" "+getName());
                _thread.setDaemon(true);
                _thread.start();
            }
        }
        /**
         * reset() empties both queues and unblocks an ACK wait. C_EXIT is added after it so it is
         * not cleared. The join waits at most 1 s, and is skipped on the sender thread itself.
         */
        synchronized void stop(){
            final Thread th = _thread;
            _thread = null;
            if(th != null && th.isAlive()){
                reset();
                _queSendData.add(C_EXIT);
                try{
                    if(th != Thread.currentThread()) th.join(1000);
                }catch(final InterruptedException exception){
                }
            }
        }
        /**
         * The queue was built without a capacity, so add does not block or fail for lack of room.
         */
        void enqueueSendRequest(byte[] data){
            _queSendData.add(data);
        }
        int getSendRequestCount(){
            return _queSendData.size();
        }
        /**
         * Runs on the reader thread. An ACK whose number equals the last one queued counts as a
         * repeat and is dropped; the int -1 start value matches no ACK number in 0..127.
         */
        void enqueueAck(final JKPPFrame ackFrame){
            if(_lastReceivedAckSeq == ackFrame.sequenceNumber){
                // recved same seq ack. drop.
                __trace(String.format("ack seq=%d purged.", _lastReceivedAckSeq));
                // nop.
            }else{
                _queAck.add(ackFrame);
                _lastReceivedAckSeq = ackFrame.sequenceNumber;
            }
        }
        /**
         * Empties both queues, then puts C_SENDCANCEL in the ACK queue so a sender waiting in
         * poll() wakes at once.
         */
        synchronized void reset(){
            _queSendData.clear();
            _queAck.clear();
            _queAck.add(C_SENDCANCEL);
        }
        synchronized void clearSendQueue(){
            _queSendData.clear();
        }
        public boolean isAlive(){
            return (_thread == null) ? false : _thread.isAlive();
        }
    }
    /**
     * One FrameWriter serves both the sender thread, which writes DATA frames, and the reader
     * thread, which writes ACK frames.
     */
    private class AccessoryStreamSender{
        private FrameWriter _frameWriter = new FrameWriter();
        /**
         * The previous stream is closed before it is replaced.
         */
        public void setStream(final OutputStream stream){
            final OutputStream old = _frameWriter.getOutputStream();
            if(old != null){
                try{old.close();}catch(final Exception e){}
            }
            _frameWriter.setOutputStrem(stream);
        }
        /**
         * Write errors are swallowed; a DATA frame that fails to write gets no ACK, so it is
         * retried and ends in TypeTx like any timeout.
         */
        public void sendFrame(JKPPFrame frame){
            try {
                __trace(
                    String.format(" send frame(%s).",
                        frame.toString())
                );
                _frameWriter.writeFrame(frame);
            } catch (IOException e) {
                // nop
            }
        }
    }
    /**
     * Runs the reader thread for one input stream: it checks DATA frames against the expected
     * sequence number, ACKs them, posts payloads to the delegate and hands ACK frames to the
     * SendRetryController.
     */
    private class AccessoryStreamReceiver{
        private InputStream _stream = null;
        private Thread _thread = null;
        private Runnable _threadProc;
        public AccessoryStreamReceiver(){
            _threadProc = new Runnable(){
                public void run(){
                    __trace(getClass().getName()+" in");
                    final FrameReader frameReader = new FrameReader(_stream);
                    try{
                        // seq is the next expected number and prvSeq the last accepted one; both
                        // start at 0, so a first frame with seq 0 is accepted rather than taken as
                        // a repeat.
                        int prvSeq = 0;
                        int seq = 0;
                        while(true){
                            try{
                                JKPPFrame fr = frameReader.readFrame();
                                __trace(
                                    String.format(" receive frame(%s).",
                                        fr.toString())
                                );
                                int rcvSeq = fr.sequenceNumber;
                                switch(fr.frameType){
                                    case JKPPFrame.JKPP_FRAME_TYPE_DATA:
                                    {
                                        // On a size mismatch the frame is reported and dropped
                                        // with no ACK, and the link stays up.
                                        if(fr.payloadData.length != fr.payloadSize){
                                            __trace(getClass().getName()+String.format(" DATA ERROR bad Payload size (%d->%d).", fr.payloadData.length, fr.payloadSize));
                                            _delegate.didFailWithErrorType(_outer, IJKPPCommDelegate.TransportErrorType.TypeFrame, null);
                                        }else{
                                            // Example: after accepting seq 5 (prvSeq 5, seq 6),
                                            // another seq 5 frame whose first two bytes are 0x12
                                            // 0x34, giving the listed id 0x1234, steps seq back to
                                            // 5. The check below then accepts it: it is ACKed with
                                            // 6 and delivered again, where an unlisted frame would
                                            // only be re-ACKed.
                                            if(_ignoreSeqCheckCmds.size() > 0 && rcvSeq == prvSeq){
                                                if(fr.payloadData != null && fr.payloadData.length > 1){
                                                    final int cmdId = ((fr.payloadData[0] & 0xff) << 8) | (fr.payloadData[1] & 0xff);
                                                    if(_ignoreSeqCheckCmds.contains(cmdId)){
                                                        // accept a repeated sequence number for this command.
                                                        __trace(getClass().getName()+" ignoreSeqCheckCmds");
                                                        seq = ((seq - 1) & (0x80-1));
                                                        rcvSeq = seq;
                                                    }
                                                }
                                            }
                                            // Expected frame: advance seq mod 128 (127 goes to 0),
                                            // ACK with the new value, which is the next number the
                                            // peer should use, then post the payload.
                                            if(rcvSeq == seq){
                                                __trace(getClass().getName()+" rcvSeq == seq");

                                                prvSeq = seq;
                                                seq = ((seq + 1) & (0x80-1));
                                                sendAck(seq);
                                                _delegate.didReceiveMessage(_outer, fr.payloadData);
                                            }else if(rcvSeq == prvSeq){
                                                __trace(getClass().getName()+" rcvSeq == prvSeq. retry sendAck(seq)");
                                                // resend already received. retry ack.
                                                sendAck(seq);
                                            }else{
                                                // Any other number is a sequence error: report
                                                // TypeSEQ and disconnect; once the closed stream
                                                // makes a read fail, the loop ends through the catch
                                                // blocks below.
                                                __trace(getClass().getName()+" DATA ERROR bad SEQ.");
                                                _delegate.didFailWithErrorType(_outer, IJKPPCommDelegate.TransportErrorType.TypeSEQ, null);
                                                requestDisconnect();
                                            }
                                        }
                                    }
                                    break;
                                    case JKPPFrame.JKPP_FRAME_TYPE_ACK:
                                    {_sendRetryController.enqueueAck(fr);}
                                    break;
                                    default:
                                        __trace(getClass().getName()+" BAD FRAME.");
                                        _delegate.didFailWithErrorType(_outer, IJKPPCommDelegate.TransportErrorType.TypeFrame, null);
                                        break;
                                }
                            }catch(final FrameReadException exception){
                                __trace(getClass().getName()+" FrameReadException", exception);
                                _delegate.didFailWithErrorType(_outer, IJKPPCommDelegate.TransportErrorType.TypeFrame,exception);
                            }
                        }
                    }catch(final EOFException e){
                        __trace(getClass().getName()+" EOFException", e);
                    }catch(final IOException e){
                        __trace(getClass().getName()+" "+e.getClass().getName()+" "+e.getMessage(), e);
                    }catch(final Exception e){
                        __trace(getClass().getName()+" "+e.getClass().getName()+" "+e.getMessage(), e);
                        _delegate.didFailWithErrorType(_outer, IJKPPCommDelegate.TransportErrorType.TypeRx, e);
                    }finally{
                        // However the loop ends, the stream is closed and requestDisconnect runs,
                        // which posts the disconnect callback if _accessory is still set.
                        try{_stream.close();}catch(final Exception e){}
                        _outer.requestDisconnect();
                    }
                    __trace(getClass().getName()+" out");
                }
            };
        }
        /**
         * Closes the old stream and waits without a time limit for its reader to end, then starts
         * a non-daemon reader thread on the new stream. The thread reads _stream when it starts,
         * so _stream must be set before start().
         */
        public void setStream(final InputStream stream){
            final InputStream streamOrg = _stream;
            if(streamOrg != null){
                try{streamOrg.close();}catch(final Exception e){}
                if(_thread != null && _thread.isAlive()){
                    try{
                        _thread.join();
                        _thread = null;
                    }catch(final Exception e) {
                    }
                }
            }
            _stream = stream;

            _thread = new Thread(_threadProc);
            _thread.setName(getClass().getName()+" "+getName());
            _thread.start();
        }
        /**
         * ACK frames carry the next expected sequence number, masked to 0..127, and an empty
         * payload.
         */
        private void sendAck(int seq){
            final JKPPFrame fr = new JKPPFrame();
            fr.frameType = JKPPFrame.JKPP_FRAME_TYPE_ACK;
            fr.sequenceNumber = (byte)(seq & (0x80-1));
            fr.windowCount = 1;
            fr.payloadSize = 0;
            fr.payloadData = JKPPConst.EMPTY_BYTES;
            fr.crc = 0;
            _outer._accessoryStreamSender.sendFrame(fr);
        }
        public boolean isAlive(){
            return (_thread == null) ? false : _thread.isAlive();
        }
    }
    /**
     * Waits on a thread for one accessory from the IAccessoryListener and passes it to onConnect;
     * each start() serves one connection.
     */
    private class ConnectionListener{
        private IAccessoryListener _accListener = null;
        private Thread _thread = null;
        private Runnable _threadProc;
        public boolean isAlive(){
            return (_thread == null) ? false : _thread.isAlive();
        }
        public ConnectionListener(){
            _threadProc = new Runnable(){
                public void run(){
                    __trace(getClass().getName()+" in");
                    //do accept
                    try{
                        __trace("before _accListener.listen() ");
                        // Blocks until an accessory connects; any exception here, including one
                        // from the join below, ends the thread without onConnect.
                        final IAccessory acc = _accListener.listen();
                        // The old reader's finally takes the lock that onConnect holds while it
                        // joins that reader, so the reader is waited for here, before onConnect.
                        final Thread reader = _accessoryStreamReceiver._thread;
                        if(reader != null){
                            reader.join();
                        }
                        _outer.onConnect(acc);
                    }catch(final Exception exception){
                        __trace("_accListener.listen() error or cancel " + exception.getMessage());
                    }
                    __trace(getClass().getName()+" out");
                }
            };
        }
        public synchronized void setAccesoryListener(final IAccessoryListener accListener){
            _accListener = accListener;
        }
        public synchronized IAccessoryListener getAccesoryListener(){
            return _accListener;
        }
        /**
         * Throws NullPointerException if no listener was set; if init() fails, the error is
         * reported as Unknown and no thread starts.
         */
        public synchronized void start(){
            __trace(getClass().getName()+" start() in");
            if(!isAlive()){
                if(_accListener == null){
                    throw new NullPointerException("Accessory Listener is null.");
                }
                try{
                    _accListener.init();
                }catch(final Exception exception) {
                    __trace("_accListener.init() error"+exception.getMessage());
                    _delegate.didFailWithErrorType(_outer, IJKPPCommDelegate.TransportErrorType.Unknown, exception);
                    return;
                }

                _thread = new Thread(_threadProc);
                _thread.setName(getClass().getName()+" "+getName());
                _thread.setDaemon(true);
                _thread.start();
            }
        }
        /**
         * Only a thread still waiting in listen() is cancelled; an established connection is not
         * touched.
         */
        public void stop(){
            __trace(getClass().getName()+" stop() in");
            if(isAlive()){
                _accListener.cancelListen();
            }
        }
    }
    /**
     * Forwards each callback to the current delegate on a single-thread executor, so application
     * handlers run one at a time in posting order and never on the reader, sender or listener
     * threads. A handler that throws is reported as Unknown with a JKPPEventHandlerException.
     */
    private class SyncDelegate implements IJKPPCommDelegate {
        SyncVar<IJKPPCommDelegate> _delegate = new SyncVar<IJKPPCommDelegate>();
        private ExecutorService _queue = Executors.newFixedThreadPool(1);
        public SyncDelegate(final IJKPPCommDelegate value){
            _delegate.set(value);
        }
        public void set(final IJKPPCommDelegate value){
            _delegate.set(value);
        }
        @Override
        public void accessoryDidConnect(final JKPPComm sender, final Map<String, Object> accessoryProps) {
            // The delegate is read when the event is posted, not when it runs.
            final IJKPPCommDelegate delegate = _delegate.get();
            _queue.execute(new Runnable(){
                @Override
                public void run() {
                    try{
                        delegate.accessoryDidConnect(sender, accessoryProps);
                    }catch(Exception e){
                        didFailWithErrorType(_outer, TransportErrorType.Unknown, new JKPPEventHandlerException(e));
                    }
                }
            });
        }

        @Override
        public void accessoryDidDisconnect(final JKPPComm sender, final Map<String, Object> accessoryProps) {
            final IJKPPCommDelegate delegate = _delegate.get();
            _queue.execute(new Runnable(){
                @Override
                public void run() {
                    try{
                        delegate.accessoryDidDisconnect(sender, accessoryProps);
                    }catch(Exception e){
                        didFailWithErrorType(_outer, TransportErrorType.Unknown, new JKPPEventHandlerException(e));
                    }
                }
            });
        }

        @Override
        public void didReceiveMessage(final JKPPComm sender, final byte[] message) {
            final IJKPPCommDelegate delegate = _delegate.get();
            _queue.execute(new Runnable(){
                @Override
                public void run() {
                    try{
                        delegate.didReceiveMessage(sender, message);
                    }catch(Exception e){
                        didFailWithErrorType(_outer, TransportErrorType.Unknown, new JKPPEventHandlerException(e));
                    }
                }
            });
        }

        @Override
        public void didFailWithErrorType(final JKPPComm sender, final TransportErrorType errorType, final Exception exception) {
            final IJKPPCommDelegate delegate = _delegate.get();
            _queue.execute(new Runnable(){
                @Override
                public void run() {
                    try{
                        delegate.didFailWithErrorType(sender, errorType, exception);
                    }catch(Exception e){
                        // If the handler fails while handling a handler-failure report, the error
                        // is only logged; otherwise each failure would post another one.
                        if(exception instanceof JKPPEventHandlerException){
                            AppLog.e(_tag,"FATAL! didFailWithErrorType Application Handler Error.",e);
                        }else{
                            didFailWithErrorType(_outer, TransportErrorType.Unknown, new JKPPEventHandlerException(e));
                        }
                    }
                }
            });
        }
    }

}
