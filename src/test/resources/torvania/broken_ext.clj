(ns torvania.broken-ext)

(throw (ex-info "broken extension" {}))
