#!/usr/bin/env python3
# Production check: the name "localhost" resolves to a loopback address.
# -n prints the check name, -l whether it runs on the leader only, -p runs it and prints
# {"result": ..., "suggestion": ..., "status": "green"|"red"}.
import json
import socket
import sys

NAME = "localhost-resolution-check"


def perform():
    try:
        addrs = sorted({a[4][0] for a in socket.getaddrinfo("localhost", None)})
    except socket.gaierror as e:
        return {"result": "localhost does not resolve: %s" % e,
                "suggestion": "Add localhost to /etc/hosts.", "status": "red"}
    if addrs and all(a.startswith("127.") or a == "::1" for a in addrs):
        return {"result": "localhost resolves to %s" % ", ".join(addrs), "suggestion": "", "status": "green"}
    return {"result": "localhost resolves to %s, not only to loopback addresses" % ", ".join(addrs),
            "suggestion": "Map localhost to 127.0.0.1 in /etc/hosts.", "status": "red"}


if __name__ == "__main__":
    option = sys.argv[1] if len(sys.argv) > 1 else ""
    if option == "-n":
        print(NAME)
    elif option == "-l":
        print("false")
    elif option == "-p":
        print(json.dumps(perform()))
    else:
        sys.stderr.write("usage: %s -n|-l|-p\n" % sys.argv[0])
        sys.exit(2)
