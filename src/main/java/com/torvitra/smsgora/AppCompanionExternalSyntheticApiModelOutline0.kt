package com.torvitra.smsgora
