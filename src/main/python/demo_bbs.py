# -*- coding: utf-8 -*-
"""Demo helpers for MainActivity's demo hook: prossima() is the version after the engine's."""
from __future__ import unicode_literals

import stazione


def prossima():
    """"1.0" dà "1.1": l'ultimo numero più uno."""
    parti = stazione.versione().split(".")
    parti[-1] = "%d" % (int(parti[-1]) + 1)
    return ".".join(parti)
