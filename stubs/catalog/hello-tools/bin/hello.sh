#!/bin/sh
# prints the greeting set in conf/hello-tools.properties
grep '^greeting=' "$(dirname "$0")/../conf/hello-tools.properties" | cut -d= -f2-
