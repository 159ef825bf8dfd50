#!/usr/bin/env python3
# Restarts the daemon as this install runs it: build/start-daemon.sh stop, then start (the start
# exports its own path as LOGINSIGHT_START). The daemon runs this script itself, so the restart
# runs detached, in a session of its own that the daemon's stop leaves alone; its output goes to
# var/restart.out.
import os
import subprocess

with open(os.path.join(os.environ["PROJECTS_ROOT"], "var", "restart.out"), "w") as out:
    subprocess.Popen(["bash", "-c", 'bash "$0" stop; bash "$0" start', os.environ["LOGINSIGHT_START"]],
                     stdin=subprocess.DEVNULL, stdout=out, stderr=out, start_new_session=True)
