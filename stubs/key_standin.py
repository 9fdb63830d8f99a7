#!/usr/bin/env python3
"""Stand-in for the GSM key, for running and testing the program without the device.

It opens a pseudo-terminal, links its slave side under /dev with a name that the port search lists
(default /dev/ttyACM0) and answers each command that Control, PortCheck, PortReader and Main send
(Key.answer) in the one write that PortReader reads. It keeps the users and settings it is sent in
memory and gives them back; the log files are the files of the folder given with --logs. The link
is removed when it ends (SIGTERM or Ctrl+C).
"""
import argparse
import fcntl
import os
import select
import signal
import struct
import sys
import termios
import time
import tty

IDENTIFICATION = "\r\nSmart 3\r\n"
OK = "\r\nOK\r\n"
ERROR = "\r\nERROR\r\n"
# The factory settings, in the order of LoadSettings' answer (Control.ChangeSettings); [23] is
# the users list, which is built from the kept users when asked.
FACTORY = ["0", "0", "0", "0", "0", " ", " ", " ", "0", "0", "false", "0", "0", "0", "true",
           " ", " ", " ", " ", " ", " ", " ", " ", "", "true", "true", "", "", "0", "0", "0",
           " ", " ", "false", " ", "0", "604800000", "Power ONLINE", "0", "0"]
# For each position of the LoadSettings answer, the position of the same value in KeySettings.
FROM_KEY_SETTINGS = list(range(23)) + [None, 26, 27, 28, 29, 30, 31, 32, 23, 24] + list(range(33, 40))


class Key:
    def __init__(self, logs, imei):
        self.logs = logs
        self.imei = imei
        self.settings = list(FACTORY)
        self.users = []
        self.receiving_users = None

    def packed_users(self):
        rows = []
        for row in self.users:
            fields = row.split(";")
            if fields[3] == "---":
                fields[3] = "0"
            rows.append(":".join(fields))
        return "-".join(rows)

    def answer(self, line):
        """The answer to one line the program sent (without its \\r), or None."""
        if self.receiving_users is not None:
            if line != "-listEnd-":
                self.receiving_users.append(line)
                return None
            text = "".join(self.receiving_users)[len("PCUsers:"):]
            self.users = [row for row in text.split("\n") if row]
            self.receiving_users = None
            return None
        if line.startswith("PCUsers:"):
            self.receiving_users = [line]
            return None
        command = line.lower()
        if line == "PC CheckConnection":
            return IDENTIFICATION
        if command in ("at", "at+cmee=2", "at+cgact=1,1"):
            return OK
        if command.startswith('at+cgdcont=1,"ip","'):
            self.settings[20] = line[len('at+cgdcont=1,"IP","'):-1]
            return OK
        if command == "at+cgsn":
            return "\r\n" + self.imei + "\r\n\r\nOK\r\n"
        if line == "PC DefaultReset":
            self.settings = list(FACTORY)
            return OK
        if line == "PC PCList":
            return "PCList reply:" + "".join(row + "\n" for row in self.users) + "-listEnd-\r"
        if line.startswith("PC KeySettings:"):
            values = line[len("PC KeySettings:"):].split(";")[:40]
            for i, j in enumerate(FROM_KEY_SETTINGS):
                if j is not None:
                    self.settings[i] = values[j]
            return None
        if line == "PC LoadSettings":
            values = list(self.settings)
            values[23] = self.packed_users()
            return "SettingString:" + ";".join(values)
        if line == "PC EventLogFiles":
            return "LogPaths:" + ";".join(sorted(os.listdir(self.logs)))
        if line.startswith("PC EventLogPath:"):
            path = os.path.join(self.logs, os.path.basename(line[len("PC EventLogPath:"):].rstrip(";")))
            if not os.path.isfile(path):
                return ERROR
            with open(path, encoding="utf-8") as f:
                return "Log:" + f.read() + "-ENDOFLOG-\r"
        if command.startswith('at^sfsa="remove","a:/'):
            name = line[len('AT^SFSA="remove","a:/'):-1].replace("%20", " ")
            path = os.path.join(self.logs, os.path.basename(name))
            if os.path.isfile(path):
                os.remove(path)
                return OK
            return ERROR
        return ERROR


def unread(fd):
    return struct.unpack("i", fcntl.ioctl(fd, termios.FIONREAD, b"\0\0\0\0"))[0]


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--link", default="/dev/ttyACM0", help="the port name the program finds")
    parser.add_argument("--logs", default=".", help="folder whose files are the key's log files")
    parser.add_argument("--imei", default="356938035643809")
    args = parser.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    key = Key(args.logs, args.imei)
    print("key stand-in on " + args.link, flush=True)
    pending = b""
    try:
        while True:
            select.select([master], [], [])
            pending += os.read(master, 65536)
            while b"\r" in pending:
                line, pending = pending.split(b"\r", 1)
                reply = key.answer(line.decode("utf-8", "replace"))
                if reply is not None:
                    data = reply.encode("utf-8")
                    while data:
                        data = data[os.write(master, data):]
                    # The program reads one marker a chunk, so the next answer waits until this
                    # one has been read (or half a second, when the port is closed).
                    until = time.time() + 0.5
                    time.sleep(0.02)
                    while unread(slave) and time.time() < until:
                        time.sleep(0.005)
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(args.link)
        os.close(slave)


if __name__ == "__main__":
    main()
