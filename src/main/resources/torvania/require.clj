(ns torvania.require
  "Loads optional namespaces, such as the operator's extensions."
  (:require [clojure.java.io :as io]))

(defn maybe-require
  "Requires each named namespace that is on the classpath and skips one that is not there. A load
  error of a namespace that is there goes through."
  [& syms]
  (doseq [sym syms
          :let [path (-> (name sym) (.replace \- \_) (.replace \. \/))]
          :when (some #(io/resource (str path %)) ["__init.class" ".clj" ".cljc"])]
    (require sym)))
