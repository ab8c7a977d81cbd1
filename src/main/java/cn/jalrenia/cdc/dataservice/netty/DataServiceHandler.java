/*
 * Serves the data-service protocol over one Netty channel. channelRead dispatches each decoded
 * Request by type, checks login, calls into DataService, and answers with a Response that write
 * frames as a 4-byte big-endian length followed by the protobuf bytes. Apart from HANDSHAKE, a
 * client must send CLIENTAUTHENTICATION before any request; that sets loggedIn, userName and
 * clientId, and arms a one-time rollback check that runs on the first GETBATCHMSG. Each request
 * that names an extract records it in consumedExtractIds and clears any pending expiry entry for
 * it. On disconnect, channelInactive puts a TimeRef into the server's expiry map for each recorded
 * extract that still has a message service.
 */
package cn.jalrenia.cdc.dataservice.netty;

import cn.jalrenia.cdc.common.subcription.exception.TypeConvertException;
import cn.jalrenia.cdc.common.subcription.model.SubscriptionInfo;
import cn.jalrenia.cdc.dataservice.DataService;
import cn.jalrenia.cdc.dataservice.DataServiceException;
import cn.jalrenia.cdc.dataservice.model.TimeRef;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.AckMsg;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.GetBatchMsg;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.ListSubInfo;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Messages;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.MsgType;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Response;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.UnSub;
import cn.jalrenia.cdc.dataservice.subscription.CDCMsgMetaManager;
import cn.jalrenia.cdc.dataservice.subscription.ExtractDataMsgService;
import cn.jalrenia.cdc.dataservice.subscription.Subscriber;
import cn.jalrenia.cdc.protocol.ClientIdentity;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.helpers.MessageFormatter;

public class DataServiceHandler extends ChannelInboundHandlerAdapter {
    /**
     * Joins extractId and clientId into the key used for the subscriber cache and the expiry map;
     * for example "ex1" and "c7" give "ex1~-c7".
     */
    public static final String SPLIT = "~-";
    /**
     * Size in bytes of the length prefix written before each body; it matches the readInt in
     * FixedHeaderFrameDecoder.
     */
    private static final int HEADER_LENGTH = 4;
    private static Logger logger = LoggerFactory.getLogger(DataServiceHandler.class);
    private DataService dataServer = null;
    /**
     * Set only by the CLIENTAUTHENTICATION branch; CheckLogin reads it to gate every request type
     * except HANDSHAKE.
     */
    private boolean loggedIn = false;
    /**
     * Armed on each successful login and cleared after the first GETBATCHMSG runs the server's
     * rollback check, so the check happens once per login.
     */
    private volatile boolean checkIfNeedReset = false;
    /**
     * Replaced by the authenticated username; GET, LISTFILES, ACK and ROLLBACK use it as the
     * client part of ClientIdentity.
     */
    private String userName = "cdc";
    /**
     * Client id taken from the auth message; GETBATCHMSG, SUB, UNSUB, ACKMSG, ROLLBACKMSG and
     * channelInactive use it. It stays null until login.
     */
    private String clientId;
    /**
     * Distinct extract ids this connection has touched, in first-use order; channelInactive walks
     * it to register expiry entries.
     */
    private Vector<String> consumedExtractIds = new Vector<>();

    /**
     * Frames body as a big-endian int length followed by the bytes; for example, a 10-byte body
     * goes out as 00 00 00 0A and then the body. wrappedBuffer joins both arrays without copying
     * them. The listener, when given, is attached to the write future.
     */
    public static void write(ChannelHandlerContext ctx, byte[] body, ChannelFutureListener channelFutureListner) {
        byte[] header = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.BIG_ENDIAN).putInt(body.length).array();
        if (channelFutureListner == null) {
            ctx.writeAndFlush(Unpooled.wrappedBuffer(header, body));
        } else {
            ctx.writeAndFlush(Unpooled.wrappedBuffer(header, body)).addListener(channelFutureListner);
        }
    }

    /**
     * Wraps errorMsg in an ErrorMsg with code 401, nests it in an ERROR-typed Response and frames
     * it through write with no listener.
     */
    public static void error(ChannelHandlerContext ctx, int errorCoe, String errorMsg, ChannelFutureListener channelFutureListner) {
        ByteString errorString = DataServiceProtocol.ErrorMsg.newBuilder()
                .setErrorCode(401)
                .setErrorMessage(errorMsg)
                .build()
                .toByteString();
        DataServiceProtocol.Response response = DataServiceProtocol.Response.newBuilder().setType(DataServiceProtocol.MsgType.ERROR).setBody(errorString).build();
        write(ctx, response.toByteArray(), null);
    }

    public DataServiceHandler(DataService dataServer) {
        this.dataServer = dataServer;
    }

    /**
     * Returns true or throws. The username and password must both equal the ones configured on the
     * DataService, and each failure throws DataServiceException with a message naming the cause,
     * which channelRead sends back to the client.
     */
    private boolean validClient(DataServiceProtocol.ClientAuth clientAuth) throws DataServiceException {
        if (clientAuth.getUsername() == null) {
            throw new DataServiceException("The DataServer's username is required.");
        }
        if (clientAuth.getPassword() == null) {
            throw new DataServiceException("The DataServer's password is required.");
        }
        // Credentials are compared with equals, so case and whitespace must match exactly.
        if (!clientAuth.getUsername().equals(dataServer.getUsername())) {
            throw new DataServiceException("No the username[" + clientAuth.getUsername()
                    + "] in DataServer.");
        }

        if (!clientAuth.getPassword().equals(dataServer.getPassword())) {
            throw new DataServiceException("The password is not correct for username[" + clientAuth.getUsername()
                    + "].");
        }
        return true;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Greets each new connection with a HANDSHAKE response announcing utf-8 before the client
        // sends anything.
        logger.info("Client Connected: " + ctx.channel().toString());
        DataServiceProtocol.Handshake handshake = DataServiceProtocol.Handshake.newBuilder().setCommunicationEncoding("utf-8").build();
        DataServiceProtocol.Response response = DataServiceProtocol.Response.newBuilder()
                .setType(DataServiceProtocol.MsgType.HANDSHAKE)
                .setBody(handshake.toByteString())
                .build();
        write(ctx, response.toByteArray(), null);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("Client disconnect: " + ctx.channel().toString());
        // Nothing is registered for expiry if the connection never logged in with a client id or
        // never touched an extract.
        if (clientId != null && !"".equals(clientId)
                && !consumedExtractIds.isEmpty()) {
            Iterator<String> iter = consumedExtractIds.iterator();
            while (iter.hasNext()) {
                String extractId = iter.next();
                ClientIdentity clientIdentity = new ClientIdentity(extractId, clientId);
                // The false argument is passed through to getDataMsgService; an entry is made only
                // when it returns a service.
                ExtractDataMsgService service = dataServer.getDataMsgService(clientIdentity, false);
                if (service != null) {
                    // Same extractId~-clientId key format as the expiry map and the cleanup in
                    // channelRead.
                    String key = clientIdentity.getExtractId() + SPLIT + clientIdentity.getClientId();
                    Subscriber subinfo = ((CDCMsgMetaManager) dataServer.getMetaManager()).getSubscribers().getIfPresent(key);
                    // If the subscriber is missing from the cache, its last-use time stays 0.
                    long time = 0L;
                    if (subinfo != null) {
                        time = subinfo.getLastUseTime();
                    }
                    // The TimeRef stores both the service's and the subscriber's last-use times
                    // under this key; channelRead removes it again if the client later sends a
                    // request for the same extract.
                    dataServer.getTimeExpriedMap().put(extractId + SPLIT + clientId, new TimeRef(extractId, clientId, service.getLastUseTime(), time, service));

                }

            }
        }
        DataServiceProtocol.Handshake handshake = DataServiceProtocol.Handshake.newBuilder().setCommunicationEncoding("utf-8").build();
        DataServiceProtocol.Response response = DataServiceProtocol.Response.newBuilder()
                .setType(DataServiceProtocol.MsgType.HANDSHAKE)
                .setBody(handshake.toByteString())
                .build();
        write(ctx, response.toByteArray(), null);

    }

    /**
     * Sends a 401 error when the client has not logged in and returns false so the caller skips
     * the request; nothing is thrown.
     */
    private boolean CheckLogin(ChannelHandlerContext ctx) {
        if (!loggedIn) {
            error(ctx, 401, "Haven't login, Please login first.", null);
        }
        return loggedIn;
    }

    //登录后首次拉取消息时执行一次回滚检查
    private void checkIfNeedRollbackClient(String extractId, String clientId) {
        // Runs only while the flag is armed, and clearing it afterwards limits the rollback check
        // to the first batch fetch after login, whatever extract that fetch names.
        if (checkIfNeedReset) {
            dataServer.checkIfNeedRollbackClient(extractId, clientId);
            checkIfNeedReset = false;
        }
    }

    //认证请求中带有密码，日志中只输出请求类型
    private static String toLogString(Object msg) {
        // Auth requests are reduced to their type so the password in the body never reaches the
        // debug log; any other message is logged through toString.
        if (msg instanceof DataServiceProtocol.Request
                && ((DataServiceProtocol.Request) msg).getType() == DataServiceProtocol.MsgType.CLIENTAUTHENTICATION) {
            return "Request type: " + DataServiceProtocol.MsgType.CLIENTAUTHENTICATION;
        }
        return msg.toString();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        logger.debug("Receive Request:\r\n{}", toLogString(msg));
        // The cast relies on FixedHeaderFrameDecoder sitting before this handler and emitting only
        // Request objects.
        DataServiceProtocol.Request request = (DataServiceProtocol.Request) msg;
        // Set by the branches that name an extract. After the switch it drives consumedExtractIds
        // and expiry-map cleanup, including when the branch threw after setting it.
        ClientIdentity clientIdentity = null;
        try {
            switch (request.getType()) {
                case HANDSHAKE:
                    // A client HANDSHAKE is answered with an empty HANDSHAKE response.
                    DataServiceProtocol.Response resp = DataServiceProtocol.Response.newBuilder().setType(DataServiceProtocol.MsgType.HANDSHAKE).build();
                    write(ctx, resp.toByteArray(), null);
                    break;
                case CLIENTAUTHENTICATION:
                    DataServiceProtocol.ClientAuth clientAuth = DataServiceProtocol.ClientAuth.parseFrom(request.getBody());
                    try {
                        // validClient either returns true or throws, so the fields below change
                        // only after a successful check. A failed login resets loggedIn to false,
                        // which also logs out a connection that was already authenticated.
                        loggedIn = validClient(clientAuth);
                        userName = clientAuth.getUsername();
                        clientId = clientAuth.getClientId();
                        // Arms the one-time rollback check for the first GETBATCHMSG after this
                        // login.
                        checkIfNeedReset = true;
                        DataServiceProtocol.Response response = DataServiceProtocol.Response.newBuilder().setType(DataServiceProtocol.MsgType.CLIENTAUTHENTICATION).build();
                        write(ctx, response.toByteArray(), null);
                    } catch (DataServiceException e) {
                        loggedIn = false;
                        logger.warn(ExceptionUtils.getFullStackTrace(e));
                        error(ctx, 401, e.getMessage(), null);
                    }
                    break;
                case GET:
                    if (CheckLogin(ctx)) {
                        DataServiceProtocol.Get get = DataServiceProtocol.Get.parseFrom(request.getBody());
                        if (StringUtils.isNotEmpty(get.getExtractId())) {
                            // GET and the other file-based requests key the client by userName
                            // rather than clientId.
                            clientIdentity = new ClientIdentity(get.getExtractId(), userName);
                            // Tags later log lines on this thread with the extract id.
                            MDC.put("extract", clientIdentity.getExtractId());
                            String filename = null;
                            try {
                                filename = dataServer.get(clientIdentity);
                                DataServiceProtocol.Response.Builder responseBuilder = DataServiceProtocol.Response.newBuilder();
                                responseBuilder.setType(DataServiceProtocol.MsgType.GET);
                                DataServiceProtocol.Filename.Builder filenameBuilder = DataServiceProtocol.Filename.newBuilder();
                                // A null filename leaves the field unset, so the client gets an
                                // empty Filename body.
                                if (filename != null)
                                    filenameBuilder.setFilename(filename);
                                responseBuilder.setBody(filenameBuilder.build().toByteString());
                                write(ctx, responseBuilder.build().toByteArray(), null);
                            } catch (RuntimeException e) {
                                logger.warn(ExceptionUtils.getFullStackTrace(e));
                                error(ctx, 401, e.getMessage(), null);
                            }
                        } else {
                            logger.warn(MessageFormatter.format("extractId or usernmame is null", get.toString()).getMessage());
                            error(ctx, 401, MessageFormatter.format("extractId or usernmame is null", get.toString()).getMessage(), null);
                        }
                    }
                    break;
                case LISTFILES:
                    if (CheckLogin(ctx)) {
                        DataServiceProtocol.ListFiles listfiles = DataServiceProtocol.ListFiles.parseFrom(request.getBody());
                        MDC.put("extract", listfiles.getExtractId());
                        if (StringUtils.isNotEmpty(listfiles.getExtractId())) {
                            clientIdentity = new ClientIdentity(listfiles.getExtractId(), userName);
                            // Each returned name is copied into the Filenames body in the array's
                            // order.
                            String[] filenames = this.dataServer.listFiles(clientIdentity);
                            DataServiceProtocol.Response.Builder responseBuilder = DataServiceProtocol.Response.newBuilder();
                            responseBuilder.setType(DataServiceProtocol.MsgType.LISTFILES);
                            DataServiceProtocol.Filenames.Builder filenamesBuilder = DataServiceProtocol.Filenames.newBuilder();
                            for (String filename : filenames) {
                                filenamesBuilder.addFilenames(filename);
                            }
                            responseBuilder.setBody(filenamesBuilder.build().toByteString());
                            write(ctx, responseBuilder.build().toByteArray(), null);
                        } else {
                            logger.warn(MessageFormatter.format("extractId or usernmame is null", listfiles.toString()).getMessage());
                            error(ctx, 401, MessageFormatter.format("extractId or usernmame is null", listfiles.toString()).getMessage(), null);
                        }
                    }
                    break;
                case ACK:
                    if (CheckLogin(ctx)) {
                        DataServiceProtocol.Ack ack = DataServiceProtocol.Ack.parseFrom(request.getBody());
                        MDC.put("extract", ack.getExtractId());
                        if (StringUtils.isNotEmpty(ack.getExtractId())) {
                            clientIdentity = new ClientIdentity(ack.getExtractId(), userName);
                            // The empty ACK response is sent only if ack returns without throwing;
                            // otherwise the outer catch blocks answer with an error.
                            this.dataServer.ack(clientIdentity, ack.getFilename());
                            DataServiceProtocol.Response.Builder responseBuilder = DataServiceProtocol.Response.newBuilder();
                            responseBuilder.setType(DataServiceProtocol.MsgType.ACK);
                            write(ctx, responseBuilder.build().toByteArray(), null);
                        } else {
                            logger.warn(MessageFormatter.format("extractId or usernmame is null", ack.toString()).getMessage());
                            error(ctx, 401, MessageFormatter.format("extractId or usernmame is null", ack.toString()).getMessage(), null);
                        }
                    }
                    break;
                case ROLLBACK:
                    if (CheckLogin(ctx)) {
                        DataServiceProtocol.Rollback rollback = DataServiceProtocol.Rollback.parseFrom(request.getBody());
                        MDC.put("extract", rollback.getExtractId());
                        if (StringUtils.isNotEmpty(rollback.getExtractId())) {
                            clientIdentity = new ClientIdentity(rollback.getExtractId(), userName);
                            // As with ACK, the ROLLBACK response is sent only after rollback
                            // returns normally.
                            this.dataServer.rollback(clientIdentity);
                            DataServiceProtocol.Response.Builder responseBuilder = DataServiceProtocol.Response.newBuilder();
                            responseBuilder.setType(DataServiceProtocol.MsgType.ROLLBACK);
                            write(ctx, responseBuilder.build().toByteArray(), null);
                        } else {
                            logger.warn(MessageFormatter.format("extractId or usernmame is null", rollback.toString()).getMessage());
                            error(ctx, 401, MessageFormatter.format("extractId or usernmame is null", rollback.toString()).getMessage(), null);
                        }
                    }
                    break;
                case GETBATCHMSG:
                    if (CheckLogin(ctx)) {
                        GetBatchMsg batchMsg = GetBatchMsg.parseFrom(request.getBody());
                        // Batch requests key the client by the clientId from login, not by
                        // userName.
                        clientIdentity = new ClientIdentity();
                        clientIdentity.setExtractId(batchMsg.getExtractId());
                        MDC.put("extract", batchMsg.getExtractId());
                        clientIdentity.setClientId(clientId);
                        // Runs before getMsg, so the check comes before the first fetch after
                        // login.
                        checkIfNeedRollbackClient(batchMsg.getExtractId(), clientId);
                        Messages messages = dataServer.getMsg(clientIdentity, batchMsg.getBatchSize());
                        Response.Builder builder = null;
                        // A null or empty batch yields a GETBATCHMSG response with no body.
                        if (messages != null && messages.getMessagesCount() > 0) {
                            builder = Response.newBuilder().setType(MsgType.GETBATCHMSG).setBody(messages.toByteString());
                        } else {
                            builder = Response.newBuilder().setType(MsgType.GETBATCHMSG);
                        }
                        write(ctx, builder.build().toByteArray(), null);
                    }
                    break;
                case SUB:
                    if (CheckLogin(ctx)) {
                        // SubscriptionInfo is decoded from the raw body bytes by its own
                        // fromByteArray rather than by a protobuf parser.
                        SubscriptionInfo info = SubscriptionInfo.fromByteArray(request.getBody().toByteArray());
                        Subscriber clientSub = new Subscriber(clientId, info.getExtractId());
                        MDC.put("extract", info.getExtractId());
                        // The subscriber id is the login's clientId, the same client part used in
                        // the extractId~-clientId keys.
                        clientSub.setSubId(clientId);
                        clientSub.setFilterConfig(info.getSubFilterConfig());
                        dataServer.subscribe(clientSub);
                        Response response = Response.newBuilder().setType(MsgType.SUB).build();
                        write(ctx, response.toByteArray(), null);
                    }
                    break;
                case UNSUB:
                    if (CheckLogin(ctx)) {
                        UnSub unSubInfo = UnSub.parseFrom(request.getBody());
                        clientIdentity = new ClientIdentity();
                        clientIdentity.setExtractId(unSubInfo.getExtractId());
                        MDC.put("extract", unSubInfo.getExtractId());
                        clientIdentity.setClientId(clientId);
                        dataServer.unsubscribe(clientIdentity);
                        Response response = Response.newBuilder().setType(MsgType.UNSUB).build();
                        write(ctx, response.toByteArray(), null);
                    }
                    break;
                case ACKMSG:
                    if (CheckLogin(ctx)) {
                        AckMsg ackInfo = AckMsg.parseFrom(request.getBody());
                        clientIdentity = new ClientIdentity();
                        clientIdentity.setClientId(clientId);
                        clientIdentity.setExtractId(ackInfo.getExtractId());
                        MDC.put("extract", ackInfo.getExtractId());
                        // Acknowledges the batch by its id for this client and extract; the ACKMSG
                        // response follows only on success.
                        dataServer.ackMsg(clientIdentity, ackInfo.getBatchId());
                        DataServiceProtocol.Response.Builder responseBuilder = DataServiceProtocol.Response.newBuilder();
                        responseBuilder.setType(DataServiceProtocol.MsgType.ACKMSG);
                        write(ctx, responseBuilder.build().toByteArray(), null);
                    }
                    break;
                case ROLLBACKMSG:
                    if (CheckLogin(ctx)) {
                        DataServiceProtocol.Rollback rollback = DataServiceProtocol.Rollback.parseFrom(request.getBody());
                        // ROLLBACK requires a non-empty id, but this check uses hasExtractId, so
                        // an id that is present but empty passes.
                        if (rollback.hasExtractId()) {
                            clientIdentity = new ClientIdentity();
                            clientIdentity.setClientId(clientId);
                            clientIdentity.setExtractId(rollback.getExtractId());
                            MDC.put("extract", rollback.getExtractId());
                            dataServer.rollbackMSG(clientIdentity);
                            DataServiceProtocol.Response.Builder responseBuilder = DataServiceProtocol.Response.newBuilder();
                            responseBuilder.setType(DataServiceProtocol.MsgType.ROLLBACKMSG);
                            write(ctx, responseBuilder.build().toByteArray(), null);
                        } else {
                            // A missing id is logged with the client id and answered with 401, and
                            // no rollback is made.
                            logger.warn("the extractId of clientId : {} is null", clientId);
                            error(ctx, 401, "the parameter of extractId can not be null", null);
                        }
                    }
                    break;
                case LISTSUBSCRIBERINFO:
                    if (CheckLogin(ctx)) {
                        ListSubInfo listInfo = ListSubInfo.parseFrom(request.getBody());
                        if (StringUtils.isNotEmpty(listInfo.getExtractId())) {
                            // Subscribers are serialized to JSON with Gson and sent as UTF-8 bytes
                            // instead of a protobuf body.
                            List<Subscriber> lists = this.dataServer.getMetaManager().listAllSubscribers(listInfo.getExtractId());
                            DataServiceProtocol.Response.Builder responseBuilder = DataServiceProtocol.Response.newBuilder();
                            responseBuilder.setType(DataServiceProtocol.MsgType.LISTSUBSCRIBERINFO);
                            Gson gson = new Gson();
                            String jsonString = gson.toJson(lists);
                            responseBuilder.setBody(ByteString.copyFrom(jsonString, "utf-8"));
                            write(ctx, responseBuilder.build().toByteArray(), null);
                        } else {
                            error(ctx, 401, "ExtractId can not be null", null);
                        }
                    }
                    break;
                default:
                    // Any type without a branch gets a 401 error naming that type.
                    String errorMsg = MessageFormatter.format("Unsupported Request.Type[{}]", request.getType()).getMessage();
                    logger.warn(errorMsg);
                    error(ctx, 401, errorMsg, null);
                    break;
            }

        } catch (InvalidProtocolBufferException e) {
            // Parse failures and any other exception from a branch are logged and answered with a
            // 401 error carrying the exception message. The channel stays open, unlike with
            // exceptions that reach exceptionCaught.
            String errorMsg = MessageFormatter.format("something goes wrong in server, exception={}", e.getMessage()).getMessage();
            logger.warn(errorMsg, e);
            error(ctx, 401, errorMsg, null);
        } catch (TypeConvertException e) {
            String errorMsg = MessageFormatter.format("something goes wrong in server, exception={}", e.getMessage()).getMessage();
            logger.warn(errorMsg, e);
            error(ctx, 401, errorMsg, null);
        } catch (RuntimeException e) {
            String errorMsg = MessageFormatter.format("something goes wrong in server, exception={}", e.getMessage()).getMessage();
            logger.warn(errorMsg, e);
            error(ctx, 401, errorMsg, null);
        } catch (Exception e) {
            String errorMsg = MessageFormatter.format("something goes wrong in server, exception={}", e.getMessage()).getMessage();
            logger.warn(errorMsg, e);
            error(ctx, 401, errorMsg, null);
        }
        if (clientIdentity != null) {
            // Records each extract once so that channelInactive can register it for expiry later.
            if (!consumedExtractIds.contains(clientIdentity.getExtractId())) {
                consumedExtractIds.add(clientIdentity.getExtractId());
            }
            // Activity on an extract cancels the expiry entry left by an earlier disconnect; for
            // example, key "ex1~-c7" is removed when c7 sends a request for ex1. A null clientId
            // skips this step.
            if (clientIdentity.getClientId() != null && dataServer.getTimeExpriedMap().containsKey(clientIdentity.getExtractId() + DataServiceHandler.SPLIT + clientIdentity.getClientId())) {
                dataServer.getTimeExpriedMap().remove(clientIdentity.getExtractId() + DataServiceHandler.SPLIT + clientIdentity.getClientId());
            }
        }
        logger.debug("Process Request OK:\r\n{}", toLogString(msg));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Exceptions outside channelRead's own handling are logged with their stack trace and the
        // connection is closed, after which channelInactive runs.
        logger.error(ExceptionUtils.getFullStackTrace(cause));
        ctx.close();
    }
}
