/*
 * Talks to a remote data service over one blocking TCP socket, framing every message as a 4-byte
 * big-endian length followed by a protobuf body. connect opens the socket, waits for the server's
 * HANDSHAKE frame and answers with a CLIENTAUTHENTICATION request. After that, each request method
 * checks the connected flag, writes one Request, reads one Response, turns an ERROR reply into an
 * exception and requires the reply type to match the request type. One group of methods takes the
 * extract id per call and decodes typed row batches and subscriber lists; another reads the
 * extractId field and deals in file names. The channel and the connected flag are the shared
 * state, and synchronized request methods keep each request paired with its own reply.
 */
package cn.jalrenia.cdc.dataservice.client;

import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.common.subcription.model.SubscriptionInfo;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Ack;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.AckMsg;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.ClientAuth;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.ClientAuth.Builder;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.ColumnData;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.ErrorMsg;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Filename;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Filenames;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Get;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.GetBatchMsg;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.ListFiles;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.ListSubInfo;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Messages;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.MsgData;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.MsgType;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Request;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Response;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Rollback;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.UnSub;
import cn.jalrenia.cdc.dataservice.subscription.Subscriber;
import cn.jalrenia.cdc.protocol.ClientIdentity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance holds at most one connection at a time. connect must succeed before any request
 * method is called, and disconnect drops the channel so that a later connect opens a fresh one.
 */
public class DataServiceClient {

    private static final Logger                        logger         = LoggerFactory.getLogger(DataServiceClient.class);

    /**
     * Separate header buffers for reading and writing, each guarded by its own lock, so a read and
     * a write never share buffer position or limit. The request methods are synchronized, so a
     * thread always reads the reply to its own request.
     */
    private final ByteBuffer                           readHeader     = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);

    private final ByteBuffer                           writeHeader    = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);

    /**
     * Default host, reached only through its accessors; doConnect dials address instead, so
     * changing this does not change where the client connects.
     */
    private String                                     ip             = "127.0.0.1";

    /**
     * Like ip, reached only through its accessors; the port actually used is the one inside
     * address.
     */
    private int                                        port           = 11111;

    /**
     * Extract id sent by get, list, ack and rollback. The first constructor replaces this default;
     * the second keeps it unless setExtractId is called.
     */
    private String                                     extractId      = "mysql";

    /**
     * Set only by the second constructor. It is added to the authentication request when it is
     * neither null nor empty; otherwise that field is left out of the message.
     */
    private String                                     clientId;

    private String                                     username;

    private String                                     password;

    /**
     * Read timeout in milliseconds, applied to the socket when doConnect opens it. Per
     * java.net.Socket, zero means a read blocks with no timeout.
     */
    private int                                        soTimeout      = 60 * 1000;

    /**
     * Remote endpoint dialled by doConnect.
     */
    private SocketAddress                              address;

    /**
     * Null before the first connect and after doDisconnnect; every request method writes and reads
     * on it.
     */
    private SocketChannel                              channel;

    private ClientIdentity                             clientIdentity;
    
    /**
     * Volatile, so isConnected and the checks at the top of the request methods see changes made
     * by connect or disconnect in another thread.
     */
    private volatile boolean                           connected      = false;

    /**
     * Held only around a header-and-body read or write; the request methods also synchronize on
     * the client itself.
     */
    private Object                                     readDataLock   = new Object();

    private Object                                     writeDataLock  = new Object();

    /**
     * Builds a client for a fixed extract id and derives a ClientIdentity from that id and the
     * username. No clientId is set, so authentication sends only the username and password.
     * Nothing is opened until connect.
     */
    public DataServiceClient(SocketAddress address, String username, String password, String extractId, int soTimeout) {
        this.address = address;
        this.username = username;
        this.password = password;
        this.soTimeout = soTimeout;
        this.extractId = extractId;
        clientIdentity = new ClientIdentity(extractId, username);
    }
    
    /**
     * Builds a client that authenticates with a client id. extractId keeps its default value and
     * clientIdentity stays null, so the file methods use that default until setExtractId changes
     * it.
     */
    public DataServiceClient(String clientId, SocketAddress address, String username, String password, int soTimeout) {
        this.address = address;
        this.username = username;
        this.password = password;
        this.soTimeout = soTimeout;
        this.clientId = clientId;
    }
    
    /**
     * Turns hex text into bytes, two characters per byte, high digit first; upper case is accepted
     * because the text is lowered first. For "0aFF", lowering gives "0aff" and a length of 4 gives
     * 2 bytes: "0a" becomes 0x0a and "ff" becomes 0xff. With an odd length the division rounds
     * down, so the last character is never read. Null or empty input throws
     * IllegalArgumentException.
     */
    private static byte[] hex2Byte(String hexString) {
        if (hexString == null || "".equals(hexString)) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }

        hexString = hexString.toLowerCase();
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            // Shifting the high digit four places and OR-ing in the low digit packs both into one
            // byte; for example, 0xa and 0xf give 0xaf.
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }

        return byteArray;
    }
    
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getExtractId() {
        return extractId;
    }

    /**
     * Takes effect on the next get, list, ack or rollback, since each of them reads this field
     * when it builds its request.
     */
    public void setExtractId(String extractId) {
        this.extractId = extractId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Changes only the stored value; an open socket keeps the timeout it was given in doConnect,
     * so this affects only later connections.
     */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public SocketAddress getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns at once when already connected, so repeated calls open no second socket. On any
     * failure, doConnect closes the channel before rethrowing.
     */
    public void connect() throws CDCDataClientException {
        if (connected) {
            return;
        }
        doConnect();
        this.connected = true;
    }

    /**
     * The flag is cleared before the channel closes, so a request method that checks it afterwards
     * throws the not-connected error instead of using a channel that is about to become null. When
     * the client was never connected, this only clears the flag.
     */
    public void disconnect() throws CDCDataClientException {
        this.connected = false;
        doDisconnnect();
    }

    /**
     * Sends one frame: the body length as a 4-byte big-endian int, then the body. A 300-byte body
     * goes out as 00 00 01 2C followed by the 300 bytes. Holding writeDataLock keeps the shared
     * header buffer and the two writes of one frame together.
     */
    private void writeWithHeader(SocketChannel channel, byte[] body) throws IOException {
        synchronized (writeDataLock) {
            // clear, putInt and flip reset the position and limit, so the reused header buffer
            // holds exactly the four new bytes when it is written.
            writeHeader.clear();
            writeHeader.putInt(body.length);
            writeHeader.flip();
            channel.write(writeHeader);
            channel.write(ByteBuffer.wrap(body));
        }
    }

    /**
     * Reads one frame and returns its body. read fills all four header bytes before the length is
     * taken, so a short read never produces a partial length.
     */
    private byte[] readNextPacket(SocketChannel channel) throws IOException {
        synchronized (readDataLock) {
            // 获取4字节的头
            readHeader.clear();
            read(channel, readHeader);
            // 获取内容长度
            int bodyLen = readHeader.getInt(0);
            if (bodyLen < 0) {
                throw new IOException("invalid packet length: " + bodyLen);
            }
            // 根据内容长度分块读取内容
            return readBody(channel, bodyLen);
        }
    }

    /**
     * Reads exactly bodyLen bytes, reusing one chunk buffer of at most 8192 bytes and appending
     * each chunk to the output. For 20000 bytes the loop reads 8192, 8192 and 3616. A zero length
     * skips the loop and returns an empty array.
     */
    private byte[] readBody(SocketChannel channel, int bodyLen) throws IOException {
        int chunkSize = Math.min(bodyLen, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        ByteBuffer chunk = ByteBuffer.allocate(chunkSize).order(ByteOrder.BIG_ENDIAN);
        int remaining = bodyLen;
        while (remaining > 0) {
            chunk.clear();
            // Lowering the limit on the last pass stops read from taking bytes that belong to the
            // next frame.
            chunk.limit(Math.min(remaining, chunk.capacity()));
            read(channel, chunk);
            // After read returns, chunk.limit() equals the number of bytes just read, because read
            // fills the buffer up to its limit.
            out.write(chunk.array(), 0, chunk.limit());
            remaining -= chunk.limit();
        }
        return out.toByteArray();
    }

    /**
     * A single channel read may return fewer bytes than requested, so this loops until the buffer
     * is full. End of stream before that raises an IOException; the same message is used whether
     * the header or the body was being read. Reads go through the socket's input stream, since
     * only that honours soTimeout; a timeout raises SocketTimeoutException.
     */
    private void read(SocketChannel channel, ByteBuffer buffer) throws IOException {
        int r;
        ReadableByteChannel in = Channels.newChannel(channel.socket().getInputStream());
        // The buffer is filled from its position up to its limit, so callers choose how many bytes
        // are taken by setting the limit.
        while (buffer.hasRemaining()) {
            r = in.read(buffer);
            if (r == -1) {
                throw new IOException("end of stream when reading header");
            }
        }
    }

    /**
     * Runs the login exchange on a new channel. The server speaks first with HANDSHAKE, the client
     * replies with CLIENTAUTHENTICATION, and an ERROR reply is raised with its code and message.
     * connect does not use the returned local address.
     */
    private InetSocketAddress doConnect() throws CDCDataClientException {
        try {
            channel = SocketChannel.open();
            // The timeout is set before connecting, so the wait for the server's first frame is
            // already bounded.
            channel.socket().setSoTimeout(soTimeout);
            channel.connect(address);
            // Nothing is sent before this read, so the server has to open the conversation with a
            // HANDSHAKE frame.
            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() != MsgType.HANDSHAKE) {
                throw new CDCDataClientException("expect handshake but found other type.");
            }
			Builder builder = ClientAuth.newBuilder().setUsername(this.username).setPassword(this.password);
            if (clientId != null && !"".equals(clientId)) {
            	builder.setClientId(clientId);
            }

            ClientAuth ca = builder.build();

            writeWithHeader(channel, Request.newBuilder().setType(MsgType.CLIENTAUTHENTICATION)
                .setBody(ca.toByteString()).build().toByteArray());
            response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.CLIENTAUTHENTICATION) {
                logger.debug("Authentication OK.");
            } else if (response.getType() == MsgType.ERROR) {
                ErrorMsg msg = ErrorMsg.parseFrom(response.getBody());
                // The numeric error code is turned into text for the first argument, and the
                // server's message is passed as the second.
                throw new CDCDataClientException(new StringBuilder().append(msg.getErrorCode()).toString(), msg.getErrorMessage());
            }
            connected = true;
            // Reports the local address and port the socket is bound to for this connection.
            return new InetSocketAddress(channel.socket().getLocalAddress(), channel.socket().getLocalPort());
        } catch (IOException e) {
            try {
                // disconnect clears the flag and closes the half-open channel. Any error it raises
                // is dropped, so the original IOException is the one reported.
                disconnect();
            } catch (Exception e1) {
                // ignored
            }
            throw new CDCDataClientException(e.getMessage(), e);
        } catch (CDCDataClientException e) {
            // A rejected login or a first frame that is not a handshake also closes the channel.
            try {
                disconnect();
            } catch (Exception e1) {
                // ignored
            }
            throw e;
        }
    }

    /**
     * Closes the channel if there is one and sets it to null even when close fails, so a second
     * call does nothing. A failed close is logged at warn level and not thrown.
     */
    private void doDisconnnect() throws CDCDataClientException {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                logger.warn("exception on closing channel:{} \n {}", channel, e);
            }
            channel = null;
        }
    }

    /**
     * Sends a HANDSHAKE with an empty body on an open connection and succeeds only when the server
     * replies with HANDSHAKE. An ERROR reply raises its code and message, and an I/O failure is
     * wrapped; in both cases the channel stays open.
     */
    public synchronized void handShark() throws CDCException {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.HANDSHAKE)
                .setBody(ByteString.EMPTY).build().toByteArray());
            Response response = Response.parseFrom(readNextPacket(channel));
            // ERROR is checked first so that its code and message are reported, rather than the
            // generic type-mismatch error below.
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg errorMsg = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(
                    new StringBuilder().append("error code ").append(errorMsg.getErrorCode()).append(" message ")
                        .append(errorMsg.getErrorMessage()).toString());
            }
            if (response.getType() != MsgType.HANDSHAKE) {
                throw new CDCDataClientException("Server has an error.");
            }
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }
    }

    /**
     * Serialises the subscription with SubscriptionInfo.toByteArray and passes it to the
     * synchronized byte-array overload; null is refused before any I/O.
     */
    public void sub(SubscriptionInfo subinfo) throws CDCException {
    	if (subinfo != null) {
    		sub(SubscriptionInfo.toByteArray(subinfo));
    	}else {
    		throw new CDCException("SubscriptionInfo can not be null");
    	}
    }
    
    /**
     * Sends the given bytes as the body of a SUB request and requires a SUB reply.
     */
    public synchronized void sub(byte[] subInfoByteArray) throws CDCException {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
        	// ByteString.copyFrom copies the array, so later changes to the caller's array do not
        	// reach the request.
        	writeWithHeader(channel, Request.newBuilder().setType(MsgType.SUB).setBody(
                    ByteString.copyFrom(subInfoByteArray)).build().toByteArray());
            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg errorMsg = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(
                    new StringBuilder().append("error code ").append(errorMsg.getErrorCode()).append(" message ")
                        .append(errorMsg.getErrorMessage()).toString());
            }
            if (response.getType() != MsgType.SUB) {
                throw new CDCDataClientException("Server has an error.");
            }
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }
    }

    /**
     * Sends UNSUB with the given extract id, which may differ from the extractId field, and
     * requires an UNSUB reply.
     */
    public synchronized void unSub(String extractId) throws CDCException {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.UNSUB).setBody(
                UnSub.newBuilder().setExtractId(extractId).build().toByteString()).build().toByteArray());
            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg errorMsg = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(
                    new StringBuilder().append("error code ").append(errorMsg.getErrorCode()).append(" message ")
                        .append(errorMsg.getErrorMessage()).toString());
            }
            if (response.getType() != MsgType.UNSUB) {
                throw new CDCDataClientException("Server has an error.");
            }
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }
    }

    /**
     * Acknowledges one message batch by its batch id, such as the one getMsgBatch puts in
     * BatchMsgData, under the given extract id. The reply must be ACKMSG.
     */
    public synchronized void ackMsg(String batchId, String extractId) {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
            writeWithHeader(
                channel,
                Request.newBuilder()
                    .setType(MsgType.ACKMSG)
                    .setBody(
                        AckMsg.newBuilder().setBatchId(batchId).setExtractId(extractId).build().toByteString())
                    .build().toByteArray());
            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg errorMsg = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(
                    new StringBuilder().append("error code ").append(errorMsg.getErrorCode()).append(" message ")
                        .append(errorMsg.getErrorMessage()).toString());
            }
            if (response.getType() != MsgType.ACKMSG) {
                throw new CDCDataClientException("Server has an error.");
            }
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }
    }

    /**
     * Sends ROLLBACKMSG for the given extract id. Unlike the other type checks, a reply of the
     * wrong type is reported together with the type received.
     */
    public synchronized void rollbackMsg(String extractId) {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
            writeWithHeader(
                channel,
                Request.newBuilder()
                    .setType(MsgType.ROLLBACKMSG)
                    .setBody(
                        Rollback.newBuilder().setExtractId(extractId).build().toByteString())
                    .build().toByteArray());
            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg errorMsg = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(
                    new StringBuilder().append("error code ").append(errorMsg.getErrorCode()).append(" message ")
                        .append(errorMsg.getErrorMessage()).toString());
            }
            if (response.getType() != MsgType.ROLLBACKMSG) {
                throw new CDCDataClientException(
                    new StringBuilder().append("Server has an error type ").append(response.getType()).toString());
            }
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }
    }

    /**
     * Lists the subscribers of an extract id. The reply body is UTF-8 JSON for a list of
     * Subscriber and is decoded by Gson; an empty body gives the immutable empty list.
     */
    public synchronized List<Subscriber> getClientSubInfosByExtractId(String extractId) {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
            ListSubInfo info = ListSubInfo.newBuilder()
                    .setExtractId(extractId).build();
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.LISTSUBSCRIBERINFO).setBody(
                info.toByteString()).build().toByteArray());

            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg errorMsg = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(
                        new StringBuilder().append("error code ").append(errorMsg.getErrorCode()).append(" message ")
                        .append(errorMsg.getErrorMessage()).toString());
            }

            if (response.getType() != MsgType.LISTSUBSCRIBERINFO) {
                throw new CDCDataClientException("Server has an error.");
            }

            if (response.getBody().isEmpty()) {
                return Collections.EMPTY_LIST;
            }

            Gson gson = new Gson();
            // The anonymous TypeToken subclass carries the generic List<Subscriber> type, which
            // Gson needs in order to build Subscriber elements.
            List<Subscriber> data = gson.fromJson(response.getBody().toStringUtf8(), new TypeToken<List<Subscriber>>() {
            }.getType());

            return data;
        } catch (Exception ex) {
            throw new CDCDataClientException(ex);
        }
    }

    /**
     * Sends the same LISTSUBSCRIBERINFO request as getClientSubInfosByExtractId and keeps only
     * each subscriber's subId, in reply order. An empty body returns the new ArrayList, which
     * callers may modify.
     */
    public synchronized List<String> getClientIdsByExtractId(String extractId) {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        List<String> clients = new ArrayList<String>();
        try {
            ListSubInfo info = ListSubInfo.newBuilder()
                    .setExtractId(extractId).build();
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.LISTSUBSCRIBERINFO).setBody(
                info.toByteString()).build().toByteArray());

            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg errorMsg = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(
                        new StringBuilder().append("error code ").append(errorMsg.getErrorCode()).append(" message ")
                        .append(errorMsg.getErrorMessage()).toString());
            }

            if (response.getType() != MsgType.LISTSUBSCRIBERINFO) {
                throw new CDCDataClientException("Server has an error.");
            }

            if (response.getBody().isEmpty()) {
                return clients;
            }

            Gson gson = new Gson();
            List<Subscriber> data = gson.fromJson(response.getBody().toStringUtf8(), new TypeToken<List<Subscriber>>() {
            }.getType());
            for (Subscriber sub : data) {
                clients.add(sub.getSubId());
            }
            return clients;
        } catch (Exception ex) {
            throw new CDCDataClientException(ex);
        }

    }
    
    /**
     * Asks for a batch of the given size and decodes each MsgData in the reply into a RowDataInfo
     * whose column values are typed Java objects, then wraps the rows with the batch id. An empty
     * reply body returns null rather than an empty batch, so callers must check for null.
     */
    public synchronized BatchMsgData getMsgBatch(String extractId, int batchSize) throws CDCException {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.GETBATCHMSG).setBody(
                    GetBatchMsg.newBuilder().setExtractId(extractId).setBatchSize(batchSize).build()
                            .toByteString()).build().toByteArray());
            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg errorMsg = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(
                        new StringBuilder().append("error code ").append(errorMsg.getErrorCode()).append(" message ")
                                .append(errorMsg.getErrorMessage()).toString());
            }

            if (response.getType() != MsgType.GETBATCHMSG) {
                throw new CDCDataClientException("Server has an error.");
            }
            List<RowDataInfo> datas = new ArrayList<RowDataInfo>();
            if (response.getBody().isEmpty()) {
            	return null;
            }
            // The body is a Messages whose entries are themselves serialised MsgData, and each one
            // is parsed separately below.
            Messages msgs = Messages.parseFrom(response.getBody().toByteArray());

            for (ByteString byteStr : msgs.getMessagesList()) {
            	// A new list for each row. A column flagged as null adds a null entry, so
            	// positions in the list line up with the columns of the MsgData.
            	List<Object> values = new ArrayList<Object>();
            	MsgData msgData = MsgData.parseFrom(byteStr);
            	RowDataInfo data = new RowDataInfo();
            	data.setOperType(msgData.getOperType());
            	data.setTablename(msgData.getTableName());
            	data.setColumnValues(values);
            	for (ColumnData columnData : msgData.getColumnValuesList()) {
            		if (columnData.getIsNull()) {
            			values.add(null);
            		} else {
            			// Type names are matched ignoring case. String keeps the text, Number
            			// parses to Double, Integer to Long and BigNumber to BigDecimal. A
            			// malformed number throws NumberFormatException, which the outer catch
            			// wraps.
            			if ("String".equalsIgnoreCase(columnData.getType())) {
            				values.add(columnData.getValue());
            			} else if ("Number".equalsIgnoreCase(columnData.getType())) {
            				values.add(Double.valueOf(columnData.getValue()));
            			} else if ("Integer".equalsIgnoreCase(columnData.getType())) {
            				values.add(Long.valueOf(columnData.getValue()));
            			} else if ("BigNumber".equalsIgnoreCase(columnData.getType())) {
            			    values.add(new BigDecimal(columnData.getValue()));
            			} else if ("Binary".equalsIgnoreCase(columnData.getType())) {
            				// Binary columns arrive as hex text, and hex2Byte turns them into a
            				// byte array.
            				values.add(hex2Byte(columnData.getValue()));
                        } else if ("Boolean".equalsIgnoreCase(columnData.getType())) {
                            // Boolean accepts true or false, then Y or N, all ignoring case, and
                            // then any integer, where non-zero means true: "1" and "-3" give TRUE,
                            // and "0" gives FALSE. Text that fits none of these, such as "yes",
                            // fails parseLong and becomes FALSE instead of failing the batch.
                            if ("true".equalsIgnoreCase(columnData.getValue()) || "false".equalsIgnoreCase(columnData.getValue())) {
                                values.add(Boolean.valueOf(columnData.getValue()));
                            } else if ("Y".equalsIgnoreCase(columnData.getValue())) {
                                values.add(Boolean.TRUE);
                            } else if ("N".equalsIgnoreCase(columnData.getValue())) {
                                values.add(Boolean.FALSE);
                            } else {
                                try {
                                    final long value = Long.parseLong(columnData.getValue());
                                    if (value != 0) {
                                        values.add(Boolean.TRUE);
                                    } else {
                                        values.add(Boolean.FALSE);
                                    }
                                } catch (Exception ex) {
                                    values.add(Boolean.FALSE);
                                }
                            }
            			} else if ("Date".equalsIgnoreCase(columnData.getType())) {
            				// Date text must be a whole number of milliseconds since the epoch,
            				// which becomes a Timestamp.
            				values.add(new Timestamp(Long.valueOf(columnData.getValue())));
            			} else {
            				 // An unknown type name aborts the whole batch: the exception is
            				 // caught below and rewrapped, and no rows are returned.
            				 throw new CDCDataClientException(new StringBuilder().append("un support type : ").append(columnData.getType()).toString());
            			}
            		}
            	}
            	
            	datas.add(data);
			}
            BatchMsgData batchRowData = new BatchMsgData();
            batchRowData.setBatchId(msgs.getBatchId());
            batchRowData.setDatas(datas);
            return batchRowData;
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        } catch (Exception e) {
        	// Both catch branches wrap their cause, so the CDCDataClientException thrown for ERROR
        	// replies or unsupported types reaches callers inside another CDCDataClientException.
        	throw new CDCDataClientException(e);
		}
    }

    /**
     * Asks for a file name under the extract id set by the constructor or setExtractId. An empty
     * name in the reply is returned as null.
     */
    public synchronized String get() throws CDCDataClientException {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
            Get get = Get.newBuilder()
                    .setExtractId(extractId).build();
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.GET).setBody(
                get.toByteString()).build().toByteArray());

            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg error = ErrorMsg.parseFrom(response.getBody());
                // Only the server's message is kept here; the error code is dropped, unlike in the
                // per-call extract id methods.
                throw new CDCDataClientException(error.getErrorMessage());
            }

            if (response.getType() != MsgType.GET) {
                throw new CDCDataClientException("Unexpect response type[{}].", response.getType().toString());
            }

            Filename filename = Filename.parseFrom(response.getBody());
            // An empty name is mapped to null, so callers test for a single case.
            if (filename.getFilename().equals("")){
                return null;
            }
            return filename.getFilename();
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }
    }

    /**
     * Returns the file names for the client's extract id. The list is the parsed protobuf
     * repeated field, which callers cannot modify.
     */
    public synchronized List<String> list() throws CDCDataClientException {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }
        try {
            ListFiles listFiles = ListFiles.newBuilder()
                    .setExtractId(extractId).build();
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.LISTFILES).setBody(
                listFiles.toByteString()).build().toByteArray());

            Response response = Response.parseFrom(readNextPacket(channel));
            if (response.getType() == MsgType.ERROR) {
                ErrorMsg error = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(error.getErrorMessage());
            }

            if (response.getType() != MsgType.LISTFILES) {
                throw new CDCDataClientException("Unexpect response type[{}].", response.getType().toString());
            }

            // Parsing an empty body gives a Filenames with no entries, so the returned list may be
            // empty but is not null.
            Filenames filenames = Filenames.parseFrom(response.getBody());

            return filenames.getFilenamesList();
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }
    }

    /**
     * Acknowledges the named file under the client's extract id. The reply must be ACK,
     * or ERROR, which is raised with its message only.
     */
    public synchronized void ack(String filename) throws CDCDataClientException {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }

        // Built before the try, so a null filename or extractId fails in the protobuf builder,
        // outside the IOException handling.
        Ack ack = Ack.newBuilder().setFilename(filename).setExtractId(extractId).build();
        try {
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.ACK).setBody(ack.toByteString()).build()
                .toByteArray());
            Response response = Response.parseFrom(readNextPacket(channel));

            if (response.getType() == MsgType.ERROR) {
                ErrorMsg error = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(error.getErrorMessage());
            }

            if (response.getType() != MsgType.ACK) {
                throw new CDCDataClientException("Unexpect response type[{}].", response.getType().toString());
            }
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }

    }

    /**
     * Sends ROLLBACK for the client's extract id and requires a ROLLBACK reply.
     */
    public synchronized void rollback() throws CDCDataClientException {
        if (!connected) {
            throw new CDCDataClientException("Not connected, please connect first.");
        }

        // Unlike rollbackMsg, which takes its extract id on each call, this uses the extractId
        // field.
        Rollback rollback = Rollback.newBuilder().setExtractId(extractId).build();
        try {
            writeWithHeader(channel, Request.newBuilder().setType(MsgType.ROLLBACK).setBody(rollback.toByteString())
                .build().toByteArray());
            Response response = Response.parseFrom(readNextPacket(channel));

            if (response.getType() == MsgType.ERROR) {
                ErrorMsg error = ErrorMsg.parseFrom(response.getBody());
                throw new CDCDataClientException(error.getErrorMessage());
            }

            if (response.getType() != MsgType.ROLLBACK) {
                throw new CDCDataClientException("Unexpect response type[{}].", response.getType().toString());
            }
        } catch (IOException e) {
            throw new CDCDataClientException(e);
        }
    }

}
