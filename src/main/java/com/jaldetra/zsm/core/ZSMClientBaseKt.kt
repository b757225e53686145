package com.jaldetra.zsm.core
