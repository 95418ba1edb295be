#!/bin/sh
# Stand-in for Yellow, the application that the updater restarts: it only records that it was started.
echo "Yellow started $(date)" >> yellow.log
