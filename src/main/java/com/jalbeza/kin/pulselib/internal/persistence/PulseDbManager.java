/*
 * Runs all conversation storage on one dedicated Looper thread: the public methods only post
 * Messages, and the thread's Handler performs the insert, update, query or delete against the
 * conversations table in arrival order. Each conversation is stored as Gson JSON next to an
 * integer type code, and on read the code picks the class to decode into. A conversation's
 * database id links it to its row, and a negative id means it has no row yet. Building the manager
 * starts the thread, waits until its Handler exists, then queues database opening ahead of any
 * other request.
 */
package com.jalbeza.kin.pulselib.internal.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.jalbeza.kin.pulselib.AbstractConversation;
import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.FamilyGroupConversation;
import com.jalbeza.kin.pulselib.GroupConversation;
import com.jalbeza.kin.pulselib.OneToOneConversation;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;
import com.jalbeza.kin.pulselib.internal.util.SafeWaitNotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PulseDbManager {
    private static PulseDbManager instance = null;
    private final PulseDbThread pulseDbThread;
    private final PulseLogger Logger = LogFactory.getLogger("PulseDbManager");
    private final PowerManager pm;

    /**
     * Order matters: startThread returns only once handler is assigned, so queueInitDbMsg can post
     * to it, and because the queue is first in, first out, the databases are open before any later
     * save, read or delete runs.
     */
    private PulseDbManager(Context context){
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pulseDbThread = new PulseDbThread();
        pulseDbThread.startThread();
        pulseDbThread.queueInitDbMsg(context);
    }

    /**
     * Synchronized so that concurrent first calls build one manager and one thread; only the first
     * caller's context is used, and later contexts are ignored.
     */
    public static synchronized PulseDbManager getInstance(Context context){
        if (null == instance){
            instance = new PulseDbManager(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance has been called once; it never creates the manager.
     */
    public static @Nullable PulseDbManager getInitializedInstance(){
        return instance;
    }

    /**
     * Returns at once; success is only logged on the database thread, and a new conversation gets
     * its row id there after the insert.
     */
    public void saveConversation(AbstractConversation conversation){
        pulseDbThread.queueSaveConversationMsg(conversation);
    }

    /**
     * Invoked on the database thread, not on the caller's thread, after the query has finished.
     */
    public interface PulseDbReadCompletedCallBack{
        void allConversationReadComplete(Collection<AbstractConversation> conversationColleciton);
    }

    /**
     * Rows that cannot be read or decoded are left out, so the callback may get an empty or
     * partial list.
     */
    public void readAllConversations(PulseDbReadCompletedCallBack cb){
        pulseDbThread.queueReadAllConversationsMsg(cb);
    }

    /**
     * On success the database thread resets the conversation's id to -1 and then calls
     * markAsDeleted on it.
     */
    public void deleteConversation(AbstractConversation conversation) {
        pulseDbThread.queueDeleteConversationMsg(conversation);
    }

    /**
     * The constants below are the what codes sent through the handler, and msg.obj carries the
     * matching Context, conversation or callback.
     */
    private class PulseDbThread implements Runnable {
        private static final int INIT_DB_MSG = 1;
        private static final int SAVE_CONVERSATION_MSG = 2;
        private static final int READ_ALL_CONVERSATIONS = 3;
        private static final int DELETE_CONVERSATION_MSG = 4;

        /**
         * Assigned on the database thread in run and used by the queue methods on caller threads;
         * startThread waits until it is set.
         */
        Handler handler;
        /**
         * Acquired and released around each handled message so the CPU stays awake while a
         * database operation runs.
         */
        PowerManager.WakeLock dbWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PulseDbWakeLock");
        /**
         * Lets startThread skip starting a second thread on a repeat call.
         */
        private AtomicBoolean threadStarted = new AtomicBoolean(false);
        private PulseDbHelper dbHelper = null;
        /**
         * Both stay null until INIT_DB_MSG is handled, and every other message relies on that
         * message having been queued first.
         */
        private SQLiteDatabase writableDb = null;
        private SQLiteDatabase readableDb = null;
        private final Gson gson = new Gson();

        private final SafeWaitNotify safeWaitNotify = new SafeWaitNotify();
        private void startThread() {
            if (!threadStarted.get()){
                new Thread(this).start();
                threadStarted.set(true);
                // Blocks the caller until run signals that the Handler has been created.
                safeWaitNotify.doWait();
            }
        }

        @Override
        public void run(){
            Logger.info("PulseDbThread started");
            // Looper.prepare has to run before new Handler() so that the handler binds to this
            // thread's message queue.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    dbWakeLock.acquire();
                    switch (msg.what){
                        case INIT_DB_MSG:{
                            Logger.debug("Initializing DB helper");
                            Context ctx = (Context) msg.obj;
                            dbHelper = new PulseDbHelper(ctx);
                            // Both databases are opened here, on the database thread, instead of
                            // lazily at the first request.
                            writableDb = dbHelper.getWritableDatabase();
                            readableDb = dbHelper.getReadableDatabase();
                            break;
                        }
                        case SAVE_CONVERSATION_MSG: {
                            AbstractConversation conversation = (AbstractConversation) msg.obj;
                            boolean success = saveConversationToDb(conversation);
                            if (success) {
                                Logger.debug("Successfully saved to DB conversation " + conversation);
                            } else {
                                Logger.error("Failed to save to DB conversation " + conversation);
                            }
                            break;
                        }
                        case READ_ALL_CONVERSATIONS:{
                            readAllConversationsFromDb(msg);
                            break;
                        }
                        case DELETE_CONVERSATION_MSG: {
                            AbstractConversation conversation = (AbstractConversation) msg.obj;
                            boolean success = deleteConversationFromDb(conversation);
                            if (success){
                                Logger.debug("Successfully deleted from DB conversation " + conversation);
                                // Marking happens only after the row is gone, so a failed delete
                                // leaves the conversation unmarked.
                                conversation.markAsDeleted();
                            } else {
                                Logger.error("Error in deleting from DB conversation " + conversation);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    dbWakeLock.release();
                }
            };

            // The message queue is now configured and we are almost ready to process messages
            safeWaitNotify.doNotify(); // This must be immediately preceeding a blocking call
            Looper.loop();
        }

        void queueInitDbMsg(Context context){
            // Each queue method builds a fresh Message; sendMessage appends it behind every
            // message already queued.
            Message msg = new Message();
            msg.what = INIT_DB_MSG;
            msg.obj = context;
            handler.sendMessage(msg);
        }

        void queueSaveConversationMsg(Conversation conversation){
            Message msg = new Message();
            msg.what = SAVE_CONVERSATION_MSG;
            msg.obj = conversation;
            handler.sendMessage(msg);
        }

        void queueReadAllConversationsMsg(PulseDbReadCompletedCallBack cb){
            Message msg = new Message();
            msg.what = READ_ALL_CONVERSATIONS;
            msg.obj = cb;
            handler.sendMessage(msg);
        }

        void queueDeleteConversationMsg(Conversation conversation){
            Message msg = new Message();
            msg.what = DELETE_CONVERSATION_MSG;
            msg.obj = conversation;
            handler.sendMessage(msg);
        }

        private void readAllConversationsFromDb(Message msg) {
            Logger.debug("Reading all conversations from DB");
            PulseDbReadCompletedCallBack cb = (PulseDbReadCompletedCallBack) msg.obj;
            Cursor cursor = readableDb.rawQuery("SELECT * FROM " + PulseDbContract.ConversationTable.TABLE_NAME, null);
            List<AbstractConversation> conversations = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    // Column indexes are looked up by name, so the read does not depend on column
                    // order in the table.
                    int id_column = cursor.getColumnIndex(PulseDbContract.ConversationTable.COLUMN_NAME_ID);
                    long convId = cursor.getLong(id_column);
                    int type_column = cursor.getColumnIndex(PulseDbContract.ConversationTable.COLUMN_NAME_TYPE);
                    int convType = cursor.getInt(type_column);
                    ConversationType conversationType = ConversationType.getConversationType(convType);
                    // A row whose type code ConversationType does not map is logged and skipped,
                    // and the read goes on with the next row.
                    if (null == conversationType) {
                        Logger.error("Unrecognized conversation type " + convType + "in db");
                        continue;
                    }
                    int info_column = cursor.getColumnIndex(PulseDbContract.ConversationTable.COLUMN_NAME_CONVERSATION_INFO);

                    String conversationInfo = cursor.getString(info_column);
                    // A row whose JSON fails to decode yields null and is dropped.
                    AbstractConversation conversation = getConversationFromJson(convId, conversationType, conversationInfo);
                    if (null != conversation){
                        conversations.add(conversation);
                    }
                }
            } catch (Exception e){
                Logger.error("Got error while reading conversations from DB " + e);
            } finally {
                cursor.close();
            }
            cb.allConversationReadComplete(conversations);
        }

        /**
         * Picks the Gson target class from the stored type and logs any decode exception,
         * returning null. Example: a row with _id 7 whose decoded database id is below zero comes
         * back with id 7.
         */
        private AbstractConversation getConversationFromJson(long conversationId, ConversationType conversationType, String json) {
            AbstractConversation ret = null;
            try {
                switch (conversationType) {
                    case CONVERSATION_TYPE_1_TO_1:
                        ret = gson.fromJson(json, OneToOneConversation.class);
                        break;
                    case CONVERSATION_TYPE_GROUP:
                        ret = gson.fromJson(json, GroupConversation.class);
                        break;
                    case CONVERSATION_TYPE_FAMILY:
                        ret = gson.fromJson(json, FamilyGroupConversation.class);
                        break;
                    default:
                        Logger.error("Unrecognized conversation type " + conversationType);
                        break;
                }
            } catch (Exception e){
                Logger.error("Got exception in decoding conversation json " + e);
            }
            if (null != ret) {
                if (ret.getDatabaseId() < 0) {
                    // Take the row id when the JSON carries no DB id
                    ret.setDatabaseId(conversationId);
                }
                // Runs on each conversation that decoded, after its id has been settled.
                ret.postDBLoadRefresh();
            }
            return ret;
        }

        /**
         * A negative database id means insert; otherwise the row with that id is updated. Example:
         * a new conversation at -1 is inserted as row 5, its id becomes 5, and the next save
         * updates where _id = 5.
         */
        private boolean saveConversationToDb(AbstractConversation conversation) {
            boolean success = false;
            String json = "";
            try {
                Logger.debug("Saving to DB, conversation " + conversation);
                ConversationType conversationType = conversation.getConversationType();
                // The JSON is built before any write, so if the type lookup or serialization
                // throws, nothing is written and false is returned.
                json = gson.toJson(conversation);

                ContentValues values = new ContentValues();
                values.put(PulseDbContract.ConversationTable.COLUMN_NAME_TYPE, conversationType.getValue());
                values.put(PulseDbContract.ConversationTable.COLUMN_NAME_CONVERSATION_INFO, json);
                long dbId = conversation.getDatabaseId();
                if (dbId < 0) {
                    Logger.debug("Save type is INSERT for conversation " + conversation);
                    // insert returns -1 on failure, so the conversation keeps a negative id and
                    // the next save tries to insert again.
                    long newRowId = writableDb.insert(PulseDbContract.ConversationTable.TABLE_NAME, null, values);
                    conversation.setDatabaseId(newRowId);
                    success = newRowId != -1;
                } else {
                    Logger.debug("Save type is UPDATE for conversation " + conversation);
                    String selection = PulseDbContract.ConversationTable.COLUMN_NAME_ID + "=?";
                    String[] selectionArgs = {Long.toString(dbId)};
                    int count = writableDb.update(PulseDbContract.ConversationTable.TABLE_NAME, values, selection, selectionArgs);
                    // A count of zero means no row has that id; the conversation is not inserted
                    // again, and the save returns false.
                    if (count == 1) {
                        success = true;
                    } else {
                        Logger.error("Incorrect conversation update, unexpected update count " + count);
                    }
                }
            } catch (Exception e){
                Logger.error("Error in saving conversation to DB, " + conversation + " exception " + e);
            }
            return success;
        }

        boolean deleteConversationFromDb(AbstractConversation conversation) {
            boolean success = false;
            try {
                String selection = PulseDbContract.ConversationTable.COLUMN_NAME_ID + "=?";
                long dbId = conversation.getDatabaseId();
                // A conversation without a row is refused without touching the table.
                if (dbId < 0){
                    Logger.error("Invalid delete for no DB ID conversation " + conversation);
                } else {
                    String[] selectionArgs = {Long.toString(dbId)};
                    int countDeleted = writableDb.delete(PulseDbContract.ConversationTable.TABLE_NAME, selection, selectionArgs);
                    // Any count other than exactly one leaves the id unchanged and returns false.
                    if (countDeleted == 1){
                        // With the id back at -1, a later save of this conversation inserts a new
                        // row instead of updating one that no longer exists.
                        conversation.setDatabaseId(-1); // Invalidate the DB link
                        success = true;
                    } else {
                        Logger.error("Incorrect conversation delete, unexpected update count " + countDeleted);
                    }
                }
            } catch (Exception e) {
                Logger.error("Error in deleting conversation from DB, " + conversation + " exception " + e);
            }
            return success;
        }
    }
}
