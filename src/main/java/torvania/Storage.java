/*
 * Stores values under string keys as Fressian bytes in one table, on DynamoDB or Cassandra. get
 * and put encode and decode around getBytes and putBytes, which each subclass implements. connect
 * keeps one Storage per cluster-map and chooses Cassandra only when :protocol is the keyword
 * :cass. Each constructor creates its table before it returns. decode turns what Fressian reads
 * into persistent Clojure maps, vectors and sets.
 */
package torvania;

import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentHashSet;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.Row;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transactor's storage: values under string keys, stored as Fressian bytes, on DynamoDB or
 * Cassandra as the cluster-map's :protocol says.
 */
public abstract class Storage {
/**
 * These are the cluster-map keys. :protocol is compared with the keyword :cass, not with a string.
 */
static final Keyword protocolKeyword = Keyword.intern("protocol");
static final Keyword cassKeyword = Keyword.intern("cass");
static final Keyword tableKeyword = Keyword.intern("table");
static final Keyword regionKeyword = Keyword.intern("region");
static final Keyword endpointKeyword = Keyword.intern("endpoint");
static final Keyword accessKeyIdKeyword = Keyword.intern("access-key-id");
static final Keyword secretKeyKeyword = Keyword.intern("secret-key");
static final Keyword hostKeyword = Keyword.intern("host");
static final Keyword portKeyword = Keyword.intern("port");
static final Keyword datacenterKeyword = Keyword.intern("datacenter");
static final Keyword userKeyword = Keyword.intern("user");
static final Keyword passwordKeyword = Keyword.intern("password");
/**
 * encode casts the result of write to a ByteBuffer, so write has to return one.
 */
static final Var fressianWriteVar = RT.var("clojure.data.fressian", "write");
static final Var fressianReadVar = RT.var("clojure.data.fressian", "read");
/** One connection a cluster-map. */
private static final Map<Object, Storage> connected = new ConcurrentHashMap<>();

/** The bytes under key, or null. */
public abstract byte[] getBytes(String key);

/**
 * Overwrites any earlier value under key. Both subclasses keep one item or row per key.
 */
public abstract void putBytes(String key, byte[] value);

/** The value under key, or null. */
public Object get(String key) {
	byte[] bytes = getBytes(key);
	// A key with no item or row gives null, so decode never sees an absent value.
	return bytes == null ? null : decode(bytes);
}

public void put(String key, Object value) {
	putBytes(key, encode(value));
}

/** Connects to the storage of a cluster-map, creating its table (and keyspace) when missing. */
public static Storage connect(Object clusterMap) {
	// The cache is keyed on cluster-map equality, so equal maps built apart share one connection.
	// Any :protocol other than :cass, including a missing one, builds DynamoDB. The constructor,
	// with its table creation and wait, runs inside computeIfAbsent, so concurrent calls for the
	// same map wait for it.
	return connected.computeIfAbsent(clusterMap, m -> cassKeyword.equals(RT.get(m, protocolKeyword)) ? new Cassandra(m) : new DynamoDB(m));
}

public static byte[] encode(Object value) {
	return bytes((ByteBuffer) fressianWriteVar.invoke(value));
}

/** The remaining bytes of a buffer, which is left as it was. */
static byte[] bytes(ByteBuffer buffer) {
	byte[] bytes = new byte[buffer.remaining()];
	// duplicate() has its own position, so the caller's buffer keeps its position. For example, a
	// buffer at position 3 with limit 10 gives 7 bytes and stays at position 3.
	buffer.duplicate().get(bytes);
	return bytes;
}

public static Object decode(byte[] bytes) {
	// wrap shares the array without copying it. The value read then passes through persistent
	// before it is returned.
	return persistent(fressianReadVar.invoke(ByteBuffer.wrap(bytes)));
}

/** Fressian reads lists and sets as java.util collections: pours them into persistent ones. */
static Object persistent(Object value) {
	// Maps are rebuilt entry by entry so that lists and sets nested in keys and values are
	// converted too. A map that is not an IPersistentMap is returned unchanged.
	if (value instanceof IPersistentMap) {
		IPersistentMap map = PersistentArrayMap.EMPTY;
		for (Object o : (Iterable<?>) value) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			map = map.assoc(persistent(e.getKey()), persistent(e.getValue()));
		}
		return map;
	}
	// A PersistentVector is itself a List, so vectors are rebuilt as well. Items keep their
	// iteration order. An empty collection gives an empty vector, or an empty set when it was a
	// Set.
	if (value instanceof List || value instanceof Set) {
		PersistentVector items = PersistentVector.EMPTY;
		for (Object item : (Iterable<?>) value) {
			items = items.cons(persistent(item));
		}
		return value instanceof Set ? PersistentHashSet.create(items.seq()) : items;
	}
	return value;
}

/**
 * A missing key gives null, not the text "null". Other values, such as numbers, come back through
 * toString.
 */
static String string(Object clusterMap, Keyword key) {
	Object value = RT.get(clusterMap, key);
	return value == null ? null : value.toString();
}

/** A table with hash key id (string) and attribute val (binary). */
static final class DynamoDB extends Storage {
	final AmazonDynamoDB client;
	final String table;

	DynamoDB(Object clusterMap) {
		table = string(clusterMap, tableKeyword);
		String region = string(clusterMap, regionKeyword), endpoint = string(clusterMap, endpointKeyword);
		AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard();
		if (endpoint != null) {
			// With :endpoint set, the client targets that URL and uses :region as its signing
			// region. Without it, the SDK's endpoint for :region is used.
			builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region));
		} else {
			builder.withRegion(region);
		}
		// Static credentials are made through torvania.transactor/aws-creds only when
		// :access-key-id is present. Otherwise the builder keeps the SDK's default credential
		// chain.
		if (RT.get(clusterMap, accessKeyIdKeyword) != null) {
			Object creds = RT.var("torvania.transactor", "aws-creds").invoke(RT.get(clusterMap, accessKeyIdKeyword), RT.get(clusterMap, secretKeyKeyword));
			builder.withCredentials(new AWSStaticCredentialsProvider((AWSCredentials) creds));
		}
		client = builder.build();
		// Only id is declared, as the string hash key; val needs no declaration because DynamoDB
		// declares only key attributes. The table gets 10 read and 10 write capacity units.
		CreateTableRequest create = new CreateTableRequest().withTableName(table)
			.withKeySchema(new KeySchemaElement("id", KeyType.HASH))
			.withAttributeDefinitions(new AttributeDefinition("id", ScalarAttributeType.S))
			.withProvisionedThroughput(new ProvisionedThroughput(10L, 10L));
		try {
			// The create call does nothing when the table already exists. The wait blocks until
			// the table is ACTIVE, so the first get or put does not reach a table that is still
			// being created.
			TableUtils.createTableIfNotExists(client, create);
			TableUtils.waitUntilActive(client, table);
		} catch (InterruptedException e) {
			throw Util.sneakyThrow(e);
		}
	}

	public byte[] getBytes(String key) {
		// A strongly consistent read, so heartbeats and values just written are seen. When no item
		// exists, getItem() returns null.
		Map<String, AttributeValue> item = client.getItem(new GetItemRequest(table, Map.of("id", new AttributeValue(key))).withConsistentRead(true)).getItem();
		if (item == null) {
			return null;
		}
		return bytes(item.get("val").getB());
	}

	public void putBytes(String key, byte[] value) {
		// putItem replaces the whole item under id.
		client.putItem(table, Map.of("id", new AttributeValue(key), "val", new AttributeValue().withB(ByteBuffer.wrap(value))));
	}
}

/** A table (id text primary key, val blob) in the keyspace that :table names as keyspace.table. */
static final class Cassandra extends Storage {
	final CqlSession session;
	final PreparedStatement select;
	final PreparedStatement insert;

	Cassandra(Object clusterMap) {
		// :table has the form keyspace.table, and the text before the first dot names the
		// keyspace. For example, tv.blocks gives keyspace tv. A :table with no dot makes
		// substring(0, -1) throw.
		String table = string(clusterMap, tableKeyword);
		String datacenter = string(clusterMap, datacenterKeyword);
		// :port is a string and is parsed here. The local datacenter defaults to datacenter1 when
		// :datacenter is absent.
		CqlSessionBuilder builder = CqlSession.builder()
			.addContactPoint(new InetSocketAddress(string(clusterMap, hostKeyword), Integer.parseInt(string(clusterMap, portKeyword))))
			.withLocalDatacenter(datacenter == null ? "datacenter1" : datacenter)
			// the first CREATE KEYSPACE/TABLE takes seconds
			.withConfigLoader(DriverConfigLoader.programmaticBuilder().withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(30)).build());
		if (RT.get(clusterMap, userKeyword) != null) {
			builder.withAuthCredentials(string(clusterMap, userKeyword), string(clusterMap, passwordKeyword));
		}
		session = builder.build();
		// The keyspace is created before the table because the table name is qualified by it. Its
		// replication is SimpleStrategy with factor 1.
		session.execute("CREATE KEYSPACE IF NOT EXISTS " + table.substring(0, table.indexOf('.'))
			+ " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
		session.execute("CREATE TABLE IF NOT EXISTS " + table + " (id text PRIMARY KEY, val blob)");
		// The statements are prepared once, after the CREATE statements; getBytes and putBytes
		// only bind them.
		select = session.prepare("SELECT val FROM " + table + " WHERE id = ?");
		insert = session.prepare("INSERT INTO " + table + " (id, val) VALUES (?, ?)");
	}

	public byte[] getBytes(String key) {
		// one() answers null when no row has that id.
		Row row = session.execute(select.bind(key)).one();
		if (row == null) {
			return null;
		}
		return bytes(row.getByteBuffer("val"));
	}

	public void putBytes(String key, byte[] value) {
		// A CQL INSERT is an upsert, so putting an existing key overwrites its val.
		session.execute(insert.bind(key, ByteBuffer.wrap(value)));
	}
}
}
