(ns torvania.test-ext)

(def loaded true)
