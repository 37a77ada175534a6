package standin;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;

/**
 * Stand-in for MongoDB: mongo-java-server with its memory backend, so the data lasts as long as it
 * runs. "insert COLLECTION JSON" and "find COLLECTION [JSON]" put records into the running one
 * and print them (MongoDB's extended JSON: {"$oid": "…"} is an ObjectId).
 */
public final class MongoStandIn {

    private MongoStandIn() {
    }

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        String database = System.getProperty("standin.mongo.database", "weixin_pay");
        int port = Integer.getInteger("standin.mongo.port", 27017);
        try (MongoClient client = new MongoClient("127.0.0.1", port)) {
            MongoCollection<Document> collection = client.getDatabase(database).getCollection(args[1]);
            if ("insert".equals(args[0])) {
                collection.insertOne(Document.parse(args[2]));
            }
            for (Document document : collection.find(Document.parse(args.length > 2 ? args[2] : "{}"))) {
                System.out.println(document.toJson());
            }
        }
    }
}
