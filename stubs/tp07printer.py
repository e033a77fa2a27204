#!/usr/bin/env python3
"""Stand-in for a TP07 receipt printer on USB, which this project does not have.

A pseudo-terminal in raw mode plays the printer's device node: its device is linked to the
path given as first argument (the path the configuration gives USBCommDevice). Every byte
received is appended to the file given as second argument (the paper). It answers
GS 'a' n (n not 0) with one 6-byte ASB status message and DLE EOT n with one status byte.
Column data of ESC '*' images is passed over, not taken for commands. Runs until it is ended.

usage: tp07printer.py DEVICE_LINK PAPER_FILE
"""
import os
import pty
import signal
import sys
import tty

ESC, GS, DLE, EOT = 0x1B, 0x1D, 0x10, 0x04
ASB = bytes([0x10, 0x00, 0x00, 0x00, 0x00, 0x00])  # online, no error, paper present
STATUS = bytes([0x12])                               # DLE EOT answer: online


def main():
    link, paper_name = sys.argv[1], sys.argv[2]
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    pending = b""   # bytes of a command not yet complete
    skip = 0        # image column bytes still to pass over
    try:
        with open(paper_name, "ab") as paper:
            while True:
                data = os.read(master, 4096)
                paper.write(data)
                paper.flush()
                pending += data
                i = 0
                while i < len(pending):
                    if skip:
                        n = min(skip, len(pending) - i)
                        skip -= n
                        i += n
                        continue
                    cmd = pending[i:i + 2]
                    if pending[i] in (ESC, GS, DLE) and len(pending) - i < 3:
                        break
                    if cmd == bytes([GS, ord("a")]):
                        if pending[i + 2]:
                            os.write(master, ASB)
                        i += 3
                    elif cmd == bytes([DLE, EOT]):
                        os.write(master, STATUS)
                        i += 3
                    elif cmd == bytes([ESC, ord("*")]):
                        if len(pending) - i < 5:
                            break
                        skip = 3 * (pending[i + 3] + 256 * pending[i + 4])
                        i += 5
                    else:
                        i += 1
                pending = pending[i:]
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
