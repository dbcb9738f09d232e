;; The example peer: does the peers' part against a running transactor.
;;   bin/peer 127.0.0.1:4334 admin '[:create-database {:db-name "orders"}]'
;;   bin/peer 127.0.0.1:4334 tx DB-ID '[[:db/add 1 :name "ann"] [:db/add 1 :age 31]]'
;;   bin/peer 127.0.0.1:4334 listen DB-ID
(require '[clojure.data.fressian :as fressian] '[clojure.edn :as edn])
(import '[org.apache.activemq.artemis.api.core QueueConfiguration RoutingType]
        '[org.apache.activemq.artemis.api.core.client ActiveMQClient ClientRequestor])

(let [[endpoint cmd id-or-command tx-data] *command-line-args*
      factory (.createSessionFactory (ActiveMQClient/createServerLocator (str "tcp://" endpoint)))
      session (.createSession factory)
      message (fn [value]
                (let [buffer (fressian/write value)
                      bytes (byte-array (.remaining buffer))
                      m (.createMessage session false)]
                  (.get buffer bytes)
                  (.writeBytes (.getBodyBuffer m) bytes)
                  m))
      body (fn [m]
             (let [bytes (byte-array (.readableBytes (.getBodyBuffer m)))]
               (.readBytes (.getBodyBuffer m) bytes)
               (fressian/read bytes)))
      request (fn [address value]
                (some-> (.request (ClientRequestor. session address) (message value) 30000) body))]
  (.start session)
  (case cmd
    "admin" (prn (request "admin" (edn/read-string id-or-command)))
    "tx" (prn (request (str id-or-command ".tx") {:tx-data (edn/read-string tx-data)}))
    "listen" (let [queue (str "peer-" (random-uuid))]
               (.createQueue session (-> (QueueConfiguration/of queue)
                                         (.setAddress (str id-or-command ".notify"))
                                         (.setRoutingType RoutingType/MULTICAST)
                                         (.setDurable false)
                                         (.setTemporary true)))
               (let [consumer (.createConsumer session queue)]
                 (loop [] (prn (body (.receive consumer))) (flush) (recur)))))
  (.close factory))
